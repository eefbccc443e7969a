/*
 * Parses a verification JSON response into a reference block, a submitted message with its client
 * id and transaction, and an optional occurrence value. getLatestTimestamp gives the newer of the
 * two block timestamps.
 */
package io.prover.common.v1.transport.verification.responce;

import io.prover.common.v1.transport.responce.BlockInfo;
import io.prover.common.v1.transport.responce.TransactionInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ClapperboardCodeInfo implements Serializable {
  public final BlockInfo referenceBlockInfo;
  public final String message;
  public final int clientId;
  public final TransactionInfo qrCodeTransactionInfo;
  private final float codeOccurrence;

  public ClapperboardCodeInfo(JSONObject json) throws JSONException {
    {
      // "reference" and "submit" are required; getJSONObject throws JSONException when either is
      // missing, so construction fails rather than leaving fields null.
      JSONObject referenceObj = json.getJSONObject("reference");
      referenceBlockInfo = new BlockInfo(referenceObj.getJSONObject("blockInfo"));
    }
    {
      JSONObject submitObj = json.getJSONObject("submit");
      message = submitObj.getString("message");
      clientId = submitObj.getInt("clientId");
      qrCodeTransactionInfo = new TransactionInfo(submitObj.getJSONObject("transactionInfo"));
    }

    // "occurrence" is optional and defaults to 0; the double is narrowed to float.
    this.codeOccurrence = (float)json.optDouble("occurrence", 0);
  }

  public long getLatestTimestamp() {
    long result = referenceBlockInfo == null ? 0 : referenceBlockInfo.blockTimestamp;

    // Takes the later block time, e.g. reference block at 100 and transaction block at 150 gives
    // 150.
    result = Math.max(result, qrCodeTransactionInfo != null ? qrCodeTransactionInfo.blockInfo.blockTimestamp : 0);

    return result;
  }

  public float getQrCodeOffset() {
    return codeOccurrence;
  }
}
