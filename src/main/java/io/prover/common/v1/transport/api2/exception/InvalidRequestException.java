/*
 * Server JSON error typed DEVELOPER_ERROR that shows the error_invalid_request resource; CODE is
 * 400, while the constructor forwards its own code argument along with the JSON body.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InvalidRequestException extends ServerJsonException {
  public InvalidRequestException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 400;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_invalid_request);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.DEVELOPER_ERROR;
  }
}
