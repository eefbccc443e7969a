/*
 * Server JSON error that shows the same error_logging_in string resource as the login error and is
 * typed USER_ERROR; ServerJsonException handles parsing of the message and reason.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BadPincodeException extends ServerJsonException {
  public BadPincodeException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_logging_in);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
