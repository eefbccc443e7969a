/*
 * A ServerException subtype that forwards only the code and message, leaving the expanded message
 * null.
 */
package io.prover.common.transport.exception;

public class RegisterException extends ServerException {
    public RegisterException(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
