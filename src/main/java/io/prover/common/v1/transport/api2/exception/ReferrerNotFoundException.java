/*
 * Server JSON error typed USER_ERROR that shows the error_referrer_not_found resource; with no
 * CODE constant, the status comes only from the constructor argument.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferrerNotFoundException extends ServerJsonException {
  public ReferrerNotFoundException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_referrer_not_found);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
