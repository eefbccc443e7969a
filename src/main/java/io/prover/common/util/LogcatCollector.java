/*
 * Runs the logcat command once per call and returns its output as lines, either as a list or
 * joined into one string.
 */
package io.prover.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device log once, when asked, unlike RealtimeLogcatCollector, which keeps reading.
 * Without a log to read it gives no lines.
 */
public class LogcatCollector implements ILogcatCollector {
    private static final String TAG = "LogcatCollector";

    /**
     * The last maxLines lines, oldest first; 0 or less for the whole log.
     */
    @Override
    public List<String> getLogLines(int maxLines) {
        List<String> lines = new ArrayList<>();
        // -d dumps the log and exits instead of following it, and -t keeps only the last maxLines
        // lines.
        String command = maxLines > 0 ? "logcat -d -v time -t " + maxLines : "logcat -d -v time";
        try {
            Process logcat = Runtime.getRuntime().exec(command);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) lines.add(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "getLogLines: ", e);
        }
        return lines;
    }

    @Override
    public String getLogAsString(int maxLines) {
        StringBuilder builder = new StringBuilder();
        for (String line : getLogLines(maxLines)) builder.append(line).append('\n');
        return builder.toString();
    }
}
