/*
 * Holds one log message with optional custom key-value data and an exception, stamped with its
 * creation time. Equality and hashing use only the message, the data and the exception, so a
 * repeat of an equal entry can be counted with increaseCounter() instead of being stored again.
 * toString renders all of it, adding the count only when it exceeds one.
 */
package io.prover.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class LogEntry {
    private final long timestamp = System.currentTimeMillis();
    private final String log;
    private final Map<String, String> customData;
    private final Throwable exception;
    /**
     * Starts at one for the first occurrence, and each equal repeat reported through
     * increaseCounter adds one.
     */
    private int counter = 1;

    public LogEntry(String log, Map<String, String> customData, Throwable exception) {
        this.log = log;
        this.customData = customData;
        this.exception = exception;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LogEntry{");
        sb.append("time: ");
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(timestamp);
        // Appends the time of day as hours:minutes:seconds.millis in the default time zone, with
        // the date left out.
        new Formatter(sb, Locale.ROOT).format("%1$tT.%1$tL", calendar);
        sb.append(", log='").append(log).append('\'');
        if (customData != null) {
            sb.append(", customData=");
            for (Map.Entry<String, String> stringStringEntry : customData.entrySet()) {
                sb.append('\'').append(stringStringEntry.getKey()).append("': '").append(stringStringEntry.getValue()).append("',");
            }
            // Each pair ends with a comma, so the last one is cut off; for example {a=1} gives
            // "'a': '1'," and then "'a': '1'".
            if (!customData.isEmpty())
                sb.replace(sb.length() - 1, sb.length(), "");
        }
        if (exception != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            sb.append(", ex: ").append(sw.toString());
        }
        if (counter > 1) {
            sb.append(", cnt: ").append(counter);
        }
        sb.append("}");
        return sb.toString();
    }

    public void increaseCounter() {
        counter += 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LogEntry)) return false;

        LogEntry logEntry = (LogEntry) o;

        // The timestamp and counter are left out, so entries made at different times still compare
        // equal; log must not be null here or in hashCode.
        if (!log.equals(logEntry.log)) return false;
        if (!Objects.equals(customData, logEntry.customData))
            return false;
        return Objects.equals(exception, logEntry.exception);

    }

    @Override
    public int hashCode() {
        int result = log.hashCode();
        result = 31 * result + (customData != null ? customData.hashCode() : 0);
        result = 31 * result + (exception != null ? exception.hashCode() : 0);
        return result;
    }
}
