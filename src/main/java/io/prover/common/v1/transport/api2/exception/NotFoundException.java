/*
 * Server JSON error typed DEVELOPER_ERROR that shows the error_not_found resource; CODE is 404,
 * but the stored status is whatever code the caller passes.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotFoundException extends ServerJsonException {
  public NotFoundException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 404;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_not_found);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.DEVELOPER_ERROR;
  }
}
