/*
 * Confirms an offer at "prover/confirm" by sending the offer id, the order type and a signature
 * over the session key plus a fresh nonce, then adds the payload for that order type. QR-code
 * orders send a message. Other types send the Base64 of data.digest as "hash", or "swype"="1" when
 * there is no digest. The reply body is not read: parse returns an OrderRequestResult for the same
 * offer. getLogString adds the order type and, when a digest is present, the digest in hex.
 */
package io.prover.common.v1.transport.request;

import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.util.Base64;
import io.prover.common.util.KeySecurityManager;
import org.bouncycastle.util.encoders.Hex;
import io.prover.common.v1.transport.OrderRequestData;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;
import io.prover.common.v1.transport.responce.OrderRequestResult;

import java.util.Locale;

import okhttp3.OkHttpClient;

public class OrderTransactionRequest extends ProverRequest<IOfferResult> {
  public final IOffer offer;
  public final OrderRequestData data;

  public OrderTransactionRequest(OkHttpClient client, Session session, KeySecurityManager keySecurityManager,
                                 IOffer offer, OrderRequestData data, INetworkRequestListener<IOfferResult> listener) {
    super(client,"prover/confirm", listener);
    this.offer = offer;
    this.data = data;

    // The nonce is taken before signing and sent next to the signature, so the signed string is
    // the session key followed by this nonce.
    String nonce = keySecurityManager.nextNonce();
    String signature = keySecurityManager.sign(session.sessionKey + nonce);

    parameters
      .add("session_key", session.sessionKey)
      .add("offer_id", offer.offerId())
      .add("signature", signature)
      .add("nonce", nonce)
      .add("type", offerTypeString(offer.orderType()));

    // Geolocation is optional and is left out entirely when no geo tag is set.
    if (data.geoTag != null) {
      parameters.add("geolocation", data.geoTag.toJsonServerString());
    }

    // For QR-code orders the digest is not sent even when it is set, and data.message is added as
    // it is.
    if (offer.orderType() == OrderType.QrCode) {
      parameters.add("message", data.message);
    } else if (data.digest == null) {
      parameters.add("swype", "1");
    } else {
      String hash = Base64.encodeBase64(data.digest);
      parameters.add("hash", hash);
    }
  }

  @Override
  protected IOfferResult parse(String responseBody, int responseCode) {
    return new OrderRequestResult(offer);
  }

  @Override
  public String getLogString() {
    if (data.digest == null) {
      return String.format(Locale.US, "%s %s", super.getLogString(), offer.orderType().name());
    }
    String digest = Hex.toHexString(data.digest);
    return String.format(Locale.US, "%s %s %s", super.getLogString(), offer.orderType().name(), digest);
  }
}
