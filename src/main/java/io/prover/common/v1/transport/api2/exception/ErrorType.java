package io.prover.common.v1.transport.api2.exception;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Only checked at compile time. At runtime the values are plain ints.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ErrorType {
    /**
     * Some kind of user actions led to this exception to be fired.
     */
    int USER_ERROR = 0;

    /**
     * Some kind of developer actions led to this exception to be fired.
     */
    int DEVELOPER_ERROR = 1;

    /**
     * There was an internal server error that user/developer can do nothing about.
     */
    int SERVER_ERROR = 2;

    /**
     * No access to the network
     */
    int NETWORK_ERROR = 3;

    /**
     * Returned by ServerJsonException unless a subclass overrides getErrorType.
     */
    int UNKNOWN = 4;
}
