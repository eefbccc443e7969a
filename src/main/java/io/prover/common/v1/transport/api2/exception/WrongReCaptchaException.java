/*
 * Server JSON error typed USER_ERROR that shows the error_wrong_recaptcha resource; CODE is 460,
 * while the constructor keeps its own code argument instead.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WrongReCaptchaException extends ServerJsonException {
  public WrongReCaptchaException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 460;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_wrong_recaptcha);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
