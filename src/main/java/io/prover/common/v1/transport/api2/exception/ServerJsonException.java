/*
 * Base for the API error types. The constructor reads the message and reason from the body's
 * "error" object, and subclasses override getLocalizedMessage and getErrorType to pick the display
 * text and the category.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.transport.exception.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerJsonException extends ServerException {
  protected final JSONObject source;

  private final String reason;

  public ServerJsonException(final JSONObject source, final int code) throws JSONException {
    // isNull is true when "error" is missing or JSON null, which gives an empty message; optString
    // yields "" when "message" is absent.
    super(code, source.isNull("error") ? "" : source.getJSONObject("error").optString("message"));
    this.source = source;
    // getJSONObject throws JSONException if "error" is present but is not an object.
    this.reason = !source.isNull("error") ? source.getJSONObject("error").optString("reason") : "";
  }

  public String getReason() {
    return reason;
  }

  /**
   * By default the display text is the server's reason rather than a resource.
   */
  public String getLocalizedMessage(final Context context) {
    return reason;
  }

  @ErrorType
  public int getErrorType() {
    return ErrorType.UNKNOWN;
  }
}
