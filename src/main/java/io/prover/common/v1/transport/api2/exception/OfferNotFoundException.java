/*
 * Server JSON error typed DEVELOPER_ERROR that shows the error_offer_not_found resource; it has no
 * CODE constant and relies on ServerJsonException for the message and reason.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferNotFoundException extends ServerJsonException {
  public OfferNotFoundException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_offer_not_found);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.DEVELOPER_ERROR;
  }
}
