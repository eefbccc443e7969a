/*
 * Server JSON error typed DEVELOPER_ERROR that shows the error_offer_expired resource; CODE is 464
 * and is never compared with the constructor's code argument.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferExpiredException extends ServerJsonException {
  public OfferExpiredException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 464;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_offer_expired);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.DEVELOPER_ERROR;
  }
}
