/*
 * Accepts a message for the screen log, tagged with one MessageType code.
 */
package io.prover.common.model;

public interface ILogger {
    void addToScreenLog(CharSequence message, @IScreenLogger.MessageType int messageType);
}
