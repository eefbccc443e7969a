/*
 * Reads a transaction from JSON. Every key is required and throws JSONException when missing, and
 * the nested "blockInfo" object must also meet BlockInfo's own required keys.
 */
package io.prover.common.v1.transport.responce;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionInfo implements Serializable {
    public final long amount;
    public final BlockInfo blockInfo;
    public final String recipient;
    public final String sender;
    public final String transactionHash;

    public TransactionInfo(JSONObject o) throws JSONException {
        amount = o.getLong("amount");
        blockInfo = new BlockInfo(o.getJSONObject("blockInfo"));
        recipient = o.getString("recipient");
        sender = o.getString("sender");
        transactionHash = o.getString("transactionHash");
    }
}
