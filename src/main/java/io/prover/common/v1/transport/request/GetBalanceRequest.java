/*
 * Builds a request to the "balance/info" endpoint that carries the session key, and turns the JSON
 * reply body into a Balance object.
 */
package io.prover.common.v1.transport.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.responce.Balance;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBalanceRequest extends ProverRequest<Balance> {
  public GetBalanceRequest(OkHttpClient client, Session session, INetworkRequestListener<Balance> listener) {
    super(client, "balance/info", listener);
    parameters.add("session_key", session.sessionKey);
  }

  @Override
  protected Balance parse(String responseBody, int responseCode) throws JSONException {
    // The response code is not used here. A body that is not a JSON object makes the JSONObject
    // constructor throw JSONException.
    return new Balance(new JSONObject(responseBody));
  }

}
