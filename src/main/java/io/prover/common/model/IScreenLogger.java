/*
 * Screen logger that also exposes an Android Context, with integer message-type codes for tagging
 * log entries.
 */
package io.prover.common.model;

import android.content.Context;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IScreenLogger extends ILogger {

    Context getContext();

    /**
     * With SOURCE retention, the IntDef limits callers to these five codes only through build-time
     * lint checks, not at runtime.
     */
    @IntDef({MessageType.GENERAL, MessageType.NETWORK, MessageType.ERROR, MessageType.NETWORK_ERROR, MessageType.DETECTOR})
    @Retention(RetentionPolicy.SOURCE)
    @interface MessageType {
        int GENERAL = 0;
        int NETWORK_ERROR = 1;
        int ERROR = 2;
        int DETECTOR = 3;
        int NETWORK = 4;
    }
}
