/*
 * Holds a swype code search result. The code itself comes from the caller, not the JSON. Absent
 * flags read as false, and absent offsets read as -1, narrowed to float.
 */
package io.prover.common.v1.transport.responce;

import java.io.Serializable;

import org.json.JSONObject;

public class SwypeSearch implements Serializable {
    public final String swypeCode;
    public final boolean found;
    public final boolean searched;
    public final float swypeCodeBeginOffset;
    public final float swypeCodeEndOffset;

    public SwypeSearch(JSONObject json, String swypeCode) {
        this.swypeCode = swypeCode;
        found = json.optBoolean("found", false);
        searched = json.optBoolean("searched", false);
        swypeCodeBeginOffset = (float)json.optDouble("swypeCodeBeginOffset", -1);
        swypeCodeEndOffset = (float)json.optDouble("swypeCodeEndOffset", -1);
    }
}
