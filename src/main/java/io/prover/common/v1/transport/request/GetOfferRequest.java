/*
 * Requests an offer for one order type from "prover/offer". The type is kept in a public field so
 * that parse can pass it into the Offer built from the reply, and getLogString can add its enum
 * name to the base log line.
 */
package io.prover.common.v1.transport.request;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.responce.Offer;

import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOfferRequest extends ProverRequest<IOffer> {
  public final OrderType type;

  public GetOfferRequest(OkHttpClient client, OrderType type ,Session session, INetworkRequestListener<IOffer> listener) {
    super(client,"prover/offer", listener);
    this.type = type;

    // offerTypeString, inherited from ProverRequest, maps the enum to the string sent as "type".
    parameters
      .add("session_key", session.sessionKey)
      .add("type", offerTypeString(type));
  }

  @Override
  protected IOffer parse(String responseBody, int responseCode) throws JSONException {
    return new Offer(this.type, new JSONObject(responseBody));
  }

  @Override
  public String getLogString() {
    return String.format(Locale.US, "%s %s", super.getLogString(), type.name());
  }
}
