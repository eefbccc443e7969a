/*
 * Server JSON error typed USER_ERROR that shows the error_purchase_token_invalid resource; CODE is
 * 463, and the server's own reason remains readable through getReason.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseTokenInvalidException extends ServerJsonException {
  public PurchaseTokenInvalidException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 463;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_purchase_token_invalid);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
