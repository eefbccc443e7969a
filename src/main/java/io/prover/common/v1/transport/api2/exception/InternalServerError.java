/*
 * Server JSON error typed SERVER_ERROR that shows the error_internal_server_error resource; it
 * declares no CODE constant, so any status passed to the constructor is kept unchanged.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalServerError extends ServerJsonException {
  public InternalServerError(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_internal_server_error);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.SERVER_ERROR;
  }
}
