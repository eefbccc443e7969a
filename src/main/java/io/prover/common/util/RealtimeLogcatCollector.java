package io.prover.common.util;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This logcat collector uses internal buffer to continuously cat the OS logcat
 * as "ring buffer" (to keep overall memory usage amount low)
 * You can use it to attach it as the app user "just in time" to catch logs around the failed crash or so...
 */
public class RealtimeLogcatCollector implements ILogcatCollector {

    private static final String TAG = "RealtimeLogcatCollector";

    /**
     * Ring buffer of at least one slot. nextWritePos is the slot overwritten next, so once the
     * buffer is full it also holds the oldest line.
     */
    private final String[] logLines;
    /**
     * Guards logLines and nextWritePos, and is the monitor the reader waits on so stop() can wake
     * it.
     */
    private final Object readSync = new Object();

    int nextWritePos = 0;

    private Thread thread;

    /**
     * Written by start/stop on the caller's thread and read by the reader loop.
     */
    private volatile boolean working = false;

    /**
     * Create a collector, with a certain number of lines to hold as the ring buffer
     * (it will constantly read until you stop() it)
     * @param logLinesSize size of the buffer
     */
    public RealtimeLogcatCollector(final int logLinesSize) {
        logLines = new String[logLinesSize];
    }

    /**
     * Start reading the logcat
     */
    public synchronized void start() {
        // At most one reader. run() clears thread only when it exits, so start() right after
        // stop() does nothing until the old reader has finished.
        if (thread != null) {
            return;
        }
        thread = new Thread(this::run, TAG);
        // Set before the thread starts so the loop does not exit at once.
        working = true;
        thread.start();
    }

    /**
     * Stop reading the logcat
     */
    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        // Only signals the reader and returns without waiting. The reader thread destroys the
        // logcat process itself.
        working = false;
        synchronized (readSync) {
            // wake the reading thread
            readSync.notifyAll();
        }
    }

    private void run() {
        Process logcat = null;
        BufferedReader reader;
        try {
            // On failure thread is cleared so a later start() can try again.
            logcat = Runtime.getRuntime().exec("logcat -v time");
            reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
        } catch (IOException e) {
            synchronized (this) {
                thread = null;
            }
            Log.e(TAG, "run: ", e);
            return;
        }

        while (working) {
            // MASSIVE HACK!!!
            try {
                // readLine() would block and never see working turn false. Instead, poll ready()
                // every 50 ms or until stop() notifies.
                while (working && !reader.ready()) {
                    // readLine() is blocking, we can't detect the close request
                    try {
                        synchronized (readSync) {
                            readSync.wait(50);
                        }
                    } catch (InterruptedException e) {
                        // don't care
                    }
                }
            } catch (IOException e) {
                // don't care
            }
            // END OF MASSIVE HACK

            String line = null;
            try {
                // After a wake-up from stop() no line may be ready, and readLine() would block.
                if (reader.ready()) // if we got woken by our stop-method, we don't have a line now
                    line = reader.readLine();
            } catch (IOException e) {
                // ignored
            }

            // Example with 3 slots: after a, b, c, d the buffer holds [d, b, c] and nextWritePos
            // is 1.
            synchronized (readSync) {
                if (line != null) {
                    logLines[nextWritePos] = line;
                    nextWritePos = (nextWritePos+1) % logLines.length;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= 26) {
            logcat.destroyForcibly();
        } else {
            logcat.destroy();
        }
        try {
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "run: ", e);
        }

        // Cleared last so start() can launch a new reader.
        synchronized (this) {
            thread = null;
        }
    }

    /**
     * Get up to N newest buffered lines, oldest first (will not stop)
     * @param linesNum number of lines or 0 for "all"
     * @return lines
     */
    @Override
    public List<String> getLogLines(final int linesNum) {
        // The walk starts past the oldest slots, empty ones first, that the count leaves out.
        // Example: 5 slots, a, b, c written, nextWritePos 3, linesNum 2 gives b, c.
        int linesLeft = linesNum;
        if (linesLeft <= 0) {
            linesLeft = logLines.length;
        }
        synchronized (readSync) {
            List<String> lines = new ArrayList<>(logLines.length);
            int curPos = nextWritePos + Math.max(0, logLines.length - linesLeft);
            int wrappedPos = Math.max(0, curPos - logLines.length);
            while (curPos < logLines.length && linesLeft > 0) {
                if (logLines[curPos] != null) {
                    lines.add(logLines[curPos]);
                }
                curPos++;
                linesLeft--;
            }
            while (wrappedPos < nextWritePos && linesLeft > 0) {
                if (logLines[wrappedPos] != null) {
                    lines.add(logLines[wrappedPos]);
                }
                wrappedPos++;
                linesLeft--;
            }
            return lines;
        }
    }

    /**
     * Get up to N newest buffered lines, oldest first, as one string (will not stop)
     * @param linesNum number of lines or 0 for "all"
     * @return lines
     */
    @Override
    public String getLogAsString(final int linesNum) {
        // Same walk as getLogLines, with each line followed by "\n".
        int linesLeft = linesNum;
        if (linesLeft <= 0) {
            linesLeft = logLines.length;
        }
        synchronized (readSync) {
            StringBuilder builder = new StringBuilder();
            int curPos = nextWritePos + Math.max(0, logLines.length - linesLeft);
            int wrappedPos = Math.max(0, curPos - logLines.length);
            while (curPos < logLines.length && linesLeft > 0) {
                if (logLines[curPos] != null) {
                    builder.append(logLines[curPos]).append("\n");
                }
                curPos++;
                linesLeft--;
            }
            while (wrappedPos < nextWritePos && linesLeft > 0) {
                if (logLines[wrappedPos] != null) {
                    builder.append(logLines[wrappedPos]).append("\n");
                }
                wrappedPos++;
                linesLeft--;
            }

            return builder.toString();
        }
    }
}
