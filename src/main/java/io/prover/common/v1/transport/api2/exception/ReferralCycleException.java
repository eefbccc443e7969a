/*
 * Server JSON error typed USER_ERROR that shows the error_referral_cycle resource; CODE is 468,
 * and the constructor forwards the JSON body and code unchanged.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCycleException extends ServerJsonException {
  public ReferralCycleException(JSONObject source, int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 468;

  @Override
  public String getLocalizedMessage(Context context) {
    return context.getString(R.string.error_referral_cycle);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
