/*
 * Server JSON error typed DEVELOPER_ERROR that shows the error_file_already_uploaded resource; its
 * CODE constant is 409, the same value Error409 holds, so the constant alone does not tell the two
 * apart.
 */
package io.prover.common.v1.transport.api2.exception;

import android.content.Context;

import io.prover.common.v1.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAlreadyUploadedForTheSessionException extends ServerJsonException {
  public FileAlreadyUploadedForTheSessionException(final JSONObject source, final int code) throws JSONException {
    super(source, code);
  }

  public static final int CODE = 409;

  @Override
  public String getLocalizedMessage(final Context context) {
    return context.getString(R.string.error_file_already_uploaded);
  }

  @Override
  @ErrorType
  public int getErrorType() {
    return ErrorType.DEVELOPER_ERROR;
  }
}
