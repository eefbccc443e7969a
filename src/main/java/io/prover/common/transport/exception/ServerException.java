/*
 * An IOException that carries a server error code, the full message and an optional expanded
 * message. Only the text passed to IOException is shortened by limitText, while the errorMessage
 * field keeps the whole string.
 */
package io.prover.common.transport.exception;

import java.io.IOException;

public class ServerException extends IOException {
    public final int errorCode;

    public final String errorMessage;
    public final String expandedErrorMessage;

    public ServerException(final int errorCode, final String errorMessage)
    {
        this(errorCode, errorMessage, null);
    }

    public ServerException(final int errorCode, final String errorMessage, final String expandedErrorMessage)
    {
        super(limitText(errorMessage));
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.expandedErrorMessage = expandedErrorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private static String limitText(final String text) {
        // For example, a 70-character message becomes its first 64 characters plus "...", 67 in
        // all. A message of 64 characters or fewer is kept as it is.
        return text.length() > 64 ? text.substring(0, 64) + "..." : text;
    }
}
