/*
 * Holds only IErrorReporter, the interface through which the app reports, logs and shares errors;
 * the private constructor keeps the class from being instantiated.
 */
package io.prover.common.util;

import android.content.Context;

import java.util.Map;

/**
 * Where the app reports its errors and logs.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public interface IErrorReporter {
        /** The app comes to the foreground. */
        void onStart();

        /** The app leaves the foreground. */
        void onStop();

        /** Lets the user send the collected errors and logs, under the subject. */
        void share(Context context, String subject);

        /** Reports an error with its parameters and, if linesCount is above 0, that many log lines. */
        void reportError(Throwable t, Map<String, String> params, int linesCount);

        void log(String message);

        /**
         * Logs a message with its arguments, without log lines or an error.
         */
        void log(String message, Map<String, String> args);

        /** Logs a message with its arguments, logcatLength log lines and an error, each optional. */
        void log(String message, Map<String, String> args, int logcatLength, Throwable t);
    }
}
