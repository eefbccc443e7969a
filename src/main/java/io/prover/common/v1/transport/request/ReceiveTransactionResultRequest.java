/*
 * Fetches the outcome of a confirmed offer from "prover/result", identified by session key, offer
 * id and order type. The offer and the OrderRequestData are held so that parse can hand them, with
 * the JSON reply, to OrderResult. getLogString appends the order type name.
 */
package io.prover.common.v1.transport.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.OrderRequestData;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.responce.OrderResult;

import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveTransactionResultRequest extends ProverRequest<OrderResult> {
  public final IOffer offer;
  /**
   * This value is not sent to the server. It is only passed on to the parsed result.
   */
  private final OrderRequestData data;

  public ReceiveTransactionResultRequest(OkHttpClient client, IOffer offer, OrderRequestData data, Session session,
                                         INetworkRequestListener<OrderResult> listener) {
    super(client,"prover/result", listener);
    this.offer = offer;
    this.data = data;

    parameters
      .add("session_key", session.sessionKey)
      .add("offer_id", offer.offerId())
      .add("type", offerTypeString(offer.orderType()));
  }

  @Override
  protected OrderResult parse(String responseBody, int responseCode) throws JSONException {
    return new OrderResult(offer, data, new JSONObject(responseBody));
  }

  @Override
  public String getLogString() {
    return String.format(Locale.US, "%s %s", super.getLogString(), offer.orderType().name());
  }
}
