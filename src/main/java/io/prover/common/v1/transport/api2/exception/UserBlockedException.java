/*
 * Server JSON error typed USER_ERROR that also carries the instant until which the block lasts,
 * read from the body's "data" object and exposed through getBlockedUntil.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;

public class UserBlockedException extends ServerJsonException {
  private final Instant blockedUntil;

  public UserBlockedException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
    // Throws JSONException if "data" or "blockedUntil" is missing, and DateTimeParseException if
    // the text is not an ISO-8601 instant.
    this.blockedUntil = Instant.parse(source.getJSONObject("data").getString("blockedUntil"));
  }

  public static final int CODE = 423;

  public Instant getBlockedUntil() {
    return blockedUntil;
  }

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_user_blocked);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.USER_ERROR;
  }
}
