/*
 * Server JSON error typed USER_ERROR that shows the error_self_referrer resource; CODE is 467, and
 * the reason parsed by ServerJsonException stays available through getReason.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfReferrerException extends ServerJsonException {
  public SelfReferrerException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 467;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_self_referrer);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
