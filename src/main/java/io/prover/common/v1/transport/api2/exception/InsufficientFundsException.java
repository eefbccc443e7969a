/*
 * Server JSON error typed USER_ERROR that shows the error_insufficient_funds resource; CODE is
 * 462, while the status actually stored is the code argument handed to ServerJsonException.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InsufficientFundsException extends ServerJsonException {
  public InsufficientFundsException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 462;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_insufficient_funds);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
