/*
 * Server JSON error typed USER_ERROR that shows the email_used string resource; CODE holds 466 for
 * callers, while the constructor keeps whatever code it is given.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAlreadyUsedException extends ServerJsonException {
  public static final int CODE = 466;

  public EmailAlreadyUsedException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.email_used);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
