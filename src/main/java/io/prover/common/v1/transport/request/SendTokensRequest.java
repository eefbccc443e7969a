/*
 * Sends an amount of tokens to another user's login through "balance/send", and parses the JSON
 * reply into SendTokensReply.
 */
package io.prover.common.v1.transport.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.responce.SendTokensReply;

import java.io.IOException;
import java.math.BigInteger;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SendTokensRequest extends ProverRequest<SendTokensReply> {

  public SendTokensRequest(OkHttpClient client, Session session, BigInteger amount, String receiverLogin,
                           INetworkRequestListener<SendTokensReply> listener) {
    super(client,"balance/send", listener);

    parameters.add("session_key", session.sessionKey);
    parameters.add("receiver_login", receiverLogin);
    // The amount goes out as the hex of its minimal big-endian bytes with a 0x prefix, with the
    // leading sign byte stripped. For example, 255 becomes "0xff" and 256 becomes "0x0100".
    String amountStr = Hex.toHexString(BigIntegers.asUnsignedByteArray(amount));
    parameters.add("amount", "0x" + amountStr);
  }

  @Override
  protected SendTokensReply parse(String responseBody, int responseCode) throws IOException, JSONException {
    return new SendTokensReply(new JSONObject(responseBody));
  }
}
