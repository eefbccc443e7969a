/*
 * Server JSON error typed DEVELOPER_ERROR that shows the error_wrong_hashcash resource; CODE is
 * 461, while the constructor keeps its own code argument instead.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WrongHashCashException extends ServerJsonException {
  public WrongHashCashException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 461;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_wrong_hashcash);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.DEVELOPER_ERROR;
  }
}
