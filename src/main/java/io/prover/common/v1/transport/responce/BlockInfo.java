/*
 * Reads a block record from JSON into immutable fields; blockSignature is optional and becomes
 * null when absent, while every other key is required and throws JSONException when missing.
 */
package io.prover.common.v1.transport.responce;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockInfo implements Serializable {
    public final String blockHash;
    public final int blockHeight;
    public final String blockSignature;
    public final long blockTimestamp;

    public BlockInfo(JSONObject o) throws JSONException {

        blockHash = o.getString("blockHash");
        blockHeight = o.getInt("blockHeight");
        blockSignature = o.optString("blockSignature", null);
        blockTimestamp = o.getLong("blockTimestamp");
    }
}
