/*
 * Server JSON error typed DEVELOPER_ERROR that shows the error_verification_session_not_found
 * resource; it declares no CODE constant, so only the constructor argument records the status.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class  VerificationSessionNotFoundException extends ServerJsonException {
  public VerificationSessionNotFoundException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_verification_session_not_found);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.DEVELOPER_ERROR;
  }
}
