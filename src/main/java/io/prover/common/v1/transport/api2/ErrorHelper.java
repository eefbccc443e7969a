/*
 * Turns exceptions into user-facing messages and numeric error types. The static methods take the
 * context explicitly. An instance binds the application context so that callers can pass just the
 * exception.
 */
package io.prover.common.v1.transport.api2;

import android.content.Context;
import android.content.res.Resources;

import io.prover.common.transport.exception.ServerException;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.api2.exception.ErrorType;
import io.prover.common.v1.transport.api2.exception.ServerJsonException;

import org.json.JSONException;
import org.threeten.bp.format.DateTimeParseException;

public class ErrorHelper {

    protected final Resources resources;
    private final Context context;

    public ErrorHelper(Context context) {
        // Keeps the application context rather than the one passed in, while the resources are
        // taken from the passed context.
        this.context = context.getApplicationContext();
        this.resources = context.getResources();
    }

    public static String getErrorMessage(Exception error, Context context) {
        String message;
        // Without a context, nothing can be localized, so the exception's own message is returned,
        // which may be null.
        if (context == null)
            message = error.getMessage();
        else if (error instanceof ServerJsonException) {
            message = ((ServerJsonException) error).getLocalizedMessage(context);
            int errorType = ((ServerJsonException) error).getErrorType();
            // A developer error appends a contact-the-developer hint and a server error a try-again
            // hint. Other types keep the server text alone.
            if (errorType == ErrorType.DEVELOPER_ERROR) {
                message += " " + context.getString(R.string.please_contact_developer);
            } else if (errorType == ErrorType.SERVER_ERROR) {
                message += " " + context.getString(R.string.pleas_try_again);
            }
        } else if (error instanceof DateTimeParseException || error instanceof JSONException) {
            // A fixed English text that is not read from resources.
            message = "Some developer error. Please, contact the developer.";
        } else if (error instanceof ServerException) {
            // Covers server failures without a usable JSON error body, such as those
            // api2ParseException builds from raw content.
            message = "Error: " + error.getMessage();
        } else {
            // Any other exception, for example a failed connection, gets the generic
            // cannot-connect text.
            message = context.getString(io.prover.common.R.string.cant_connect_server);
        }

        return message;
    }

    /**
     * JSON and date parse failures are developer errors. Anything that is not a ServerJsonException
     * or a parse failure is unknown.
     */
    public static int getErrorType(Exception error) {
        if (error instanceof ServerJsonException) {
            return ((ServerJsonException) error).getErrorType();
        } else if (error instanceof DateTimeParseException || error instanceof JSONException) {
            return ErrorType.DEVELOPER_ERROR;
        } else {
            return ErrorType.UNKNOWN;
        }
    }

    public String getErrorMessage(Exception error) {
        return getErrorMessage(error, context);
    }
}
