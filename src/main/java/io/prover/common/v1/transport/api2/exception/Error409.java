/*
 * Server JSON error typed DEVELOPER_ERROR that shows the error_state_conflict resource; the CODE
 * constant of 409 is informational, and the constructor does not check the code passed to it.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Error409 extends ServerJsonException {
  public Error409(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 409;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_state_conflict);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.DEVELOPER_ERROR;
  }
}
