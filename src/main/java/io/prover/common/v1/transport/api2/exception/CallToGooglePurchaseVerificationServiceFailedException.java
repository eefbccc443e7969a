/*
 * Server JSON error typed SERVER_ERROR. Its getLocalizedMessage returns a fixed English sentence
 * instead of a string resource, so the Context argument is never read.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class CallToGooglePurchaseVerificationServiceFailedException extends ServerJsonException {
  /**
   * Holds 503; the constructor keeps its own code argument and never compares it with this value.
   */
  public static final int CODE = 503;

  public CallToGooglePurchaseVerificationServiceFailedException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.SERVER_ERROR;
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return "Call to google purchase verification service failed.";
  }
}
