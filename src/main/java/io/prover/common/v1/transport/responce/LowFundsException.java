/*
 * An IOException subtype that carries only a message, so IOException handlers also catch it.
 */
package io.prover.common.v1.transport.responce;

import java.io.IOException;

public class LowFundsException extends IOException {
    public LowFundsException(String message) {
        super(message);
    }
}
