/*
 * Server JSON error typed SERVER_ERROR that shows the error_service_unavailable resource; its CODE
 * of 503 equals the one in CallToGooglePurchaseVerificationServiceFailedException, so the constant
 * does not distinguish them.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUnavailableException extends ServerJsonException {
  public ServiceUnavailableException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 503;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_service_unavailable);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.SERVER_ERROR;
  }
}
