/*
 * Builds a request to "balance/rates" that carries the session key and an info_only flag, and
 * parses the JSON reply into CurrencyRates.
 */
package io.prover.common.v1.transport.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.responce.CurrencyRates;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCurrencyRatesRequest extends ProverRequest<CurrencyRates> {
  public GetCurrencyRatesRequest(OkHttpClient client, Session session, INetworkRequestListener<CurrencyRates> listener) {
    super(client, "balance/rates", listener);
    parameters.add("session_key", session.sessionKey);
    // The flag is always the string "0" here. WithdrawTokensRequest sends "1" or "0" under the
    // same parameter name.
    parameters.add("info_only", "0");
  }

  @Override
  protected CurrencyRates parse(String responseBody, int responseCode) throws IOException, JSONException {
    return new CurrencyRates(new JSONObject(responseBody));
  }
}
