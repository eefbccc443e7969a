/*
 * Server JSON error typed USER_ERROR that shows the auth_invalidated resource rather than the
 * server's reason; it declares no CODE and keeps the code it is given.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTokenNotFoundException extends ServerJsonException {
  public UserTokenNotFoundException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.auth_invalidated);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
