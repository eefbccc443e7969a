/*
 * Builds a "balance/withdraw" request that either only asks for withdrawal info (infoOnly) or
 * performs the withdrawal. It sends the session key, recipient, an optional message and the
 * hex-encoded amount. The infoOnly flag set at construction also picks the reply class in parse:
 * WithdrawTestTokensReply for info-only and WithdrawTokensReply otherwise, each given the
 * requested amount. isResponseOk accepts only HTTP 200 with a JSON body in which all five balance,
 * fee and success fields are present and non-null.
 */
package io.prover.common.v1.transport.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;
import io.prover.common.v1.transport.responce.WithdrawTestTokensReply;
import io.prover.common.v1.transport.responce.WithdrawTokensReply;

import java.io.IOException;
import java.math.BigInteger;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawTokensRequest extends ProverRequest<IWithdrawTokensReply> {
  public final boolean infoOnly;
  private final BigInteger amount;

  public WithdrawTokensRequest(OkHttpClient client, Session session, boolean infoOnly, BigInteger amount,
                               String recipient,  String message,
                               INetworkRequestListener<IWithdrawTokensReply> listener) {
    super(client,"balance/withdraw", listener);
    this.infoOnly = infoOnly;
    this.amount = amount;

    parameters.add("session_key", session.sessionKey);
    parameters.add("info_only", infoOnly ? "1" : "0");
    // A null recipient is sent as an empty string, so this parameter is always present. A null or
    // empty message, by contrast, is left out.
    parameters.add("recipient", recipient != null ? recipient : "");
    if (message != null && message.length() > 0) {
      parameters.add("message", message);
    }
    String amountStr = Hex.toHexString(BigIntegers.asUnsignedByteArray(amount));
    // The encoding is the same as in SendTokensRequest: minimal unsigned bytes in hex with a 0x
    // prefix. For example, 4096 becomes "0x1000".
    parameters.add("amount", "0x" + amountStr);
  }

  @Override
  protected IWithdrawTokensReply parse(String responseBody, int responseCode) throws IOException, JSONException {
    if (infoOnly) {
      return new WithdrawTestTokensReply(new JSONObject(responseBody), amount);
    } else {
      return new WithdrawTokensReply(new JSONObject(responseBody), amount);
    }
  }

  @Override
  protected boolean isResponseOk(String responseBody, int responseCode) {
    if (responseCode != 200) {
      return false;
    }
    try {
      JSONObject reply = new JSONObject(responseBody);
      // isNull is true both for a missing key and for an explicit JSON null, so a reply lacking
      // any of these fields is rejected. Their values are not checked, so success does not have to
      // be true.
      return !reply.isNull("balance_before_send") && !reply.isNull("balance_after_send") &&
        !reply.isNull("fee") && !reply.isNull("min_amount") && !reply.isNull("success");
    } catch (JSONException e) {
      return false;
    }
  }
}
