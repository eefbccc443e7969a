/*
 * Server JSON error typed DEVELOPER_ERROR that shows the error_auth_error resource instead of the
 * server's reason, which stays available through getReason.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InvalidTokenException extends ServerJsonException {
  public InvalidTokenException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_auth_error);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.DEVELOPER_ERROR;
  }
}
