/*
 * Forwards exceptions and log messages to Firebase Crashlytics and keeps bounded in-memory lists
 * of recent exceptions and log entries for share. onStart starts a realtime logcat collector, and
 * onStop stops it 20 seconds later unless a start has happened in between. reportError attaches
 * custom keys and recent logcat lines before recording and sending. Up to 128 lines are sent as
 * Crashlytics log lines, and longer output is chunked into keys by packTheLog. log drops
 * consecutive duplicates by bumping a counter on the previous entry.
 */
package io.prover.common.v1.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.prover.common.Settings;
import io.prover.common.util.ErrorReporter;
import io.prover.common.util.LogEntry;
import io.prover.common.util.LogcatCollector;
import io.prover.common.util.RealtimeLogcatCollector;
import io.prover.common.util.ShareErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CrashlyticsErrorReporter implements ErrorReporter.IErrorReporter {

  /**
   * Main-looper handler, so the delayed stop runs on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final RealtimeLogcatCollector logCollector;

  private static final int MAX_ENTRIES = 100;
  private static final int MAX_EXCEPTIONS = 50;

  private final List<LogEntry> logEntries = new ArrayList<>();
  private final List<Throwable> exceptions = new ArrayList<>();
  /**
   * Read by the delayed stop callback.
   */
  private boolean started;

  public CrashlyticsErrorReporter() {
    logCollector = new RealtimeLogcatCollector(Settings.LOGCAT_WATCHER_LINES);
  }

  @Override
  public void onStart() {
    started = true;
    if(logCollector != null)
      logCollector.start();
  }

  @Override
  public void onStop() {
    started = false;
    // The callback rechecks started, so a stop followed by a start within 20 seconds leaves the
    // collector running.
    handler.postDelayed(() -> {
      if(!started && logCollector != null)
        logCollector.stop();
    }, 20000);
  }

  @Override
  public void share(Context context, String subject) {
    new ShareErrorReporter(context).share(exceptions, logEntries, subject, logCollector, 1024);
  }

  @Override
  public void reportError(Throwable t, Map<String, String> params, int linesCount) {
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    // Keys are set before recordException so they accompany this report.
    if(params != null) {
      for(Map.Entry<String, String> p : params.entrySet())
        crashlytics.setCustomKey(p.getKey(), p.getValue());
    }

    // A count of zero or less sends no logcat at all.
    if(linesCount > 0) {
      List<String> lines;

      if(logCollector == null) {
        lines = new LogcatCollector().getLogLines(linesCount);
      }else
        lines = logCollector.getLogLines(linesCount);

      // Up to 128 lines, lines go to the Crashlytics log; longer output is packed
      // into custom keys.
      if(linesCount <= 128) {
        for(String line : lines)
          crashlytics.log(line);
      } else {
        for(Map.Entry<String, String> e : packTheLog(lines).entrySet())
          crashlytics.setCustomKey(e.getKey(), e.getValue());
      }
    }
    // Recorded only after the keys and log lines above are in place.
    crashlytics.recordException(t);

    // A failure to send is only logged, so the exception is still kept in the local list below.
    try{
      crashlytics.sendUnsentReports();
    }catch (Exception e) {
      Log.e("io.prover.", "sendException: ", e);
    }

    exceptions.add(t);

    // At 51 exceptions the 25 oldest are removed, leaving 26.
    if(exceptions.size() > MAX_EXCEPTIONS)
      exceptions.subList(0, MAX_EXCEPTIONS / 2).clear();
  }

  @Override
  public void log(String message) {
    this.log(message, null, 0, null);
  }

  @Override
  public void log(String message, Map<String, String> args) {
    this.log(message, args, 0, null);
  }

  @Override
  public synchronized void log(String message, Map<String, String> args, int logcatLength, Throwable t) {
    LogEntry logEntry = new LogEntry(message, args, t);
    // A consecutive duplicate, as judged by LogEntry.equals, only increments the stored counter
    // and returns before anything reaches Crashlytics.
    if(logEntries.size() > 0 && logEntries.get(logEntries.size() - 1).equals(logEntry)) {
      logEntries.get(logEntries.size() - 1).increaseCounter();
      return;
    }

    // The logcat text is added to the Crashlytics message only; the stored LogEntry was built from
    // the original message.
    if(logcatLength > 0 && logCollector != null)
      message = message + ", logcat: " + logCollector.getLogAsString(logcatLength);

    logEntries.add(logEntry);
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    if(args != null) {
      for(Map.Entry<String, String> p : args.entrySet())
        crashlytics.setCustomKey(p.getKey(), p.getValue());
    }

    crashlytics.log(message);

    // At 101 entries the 30 oldest are removed, leaving 71.
    if(logEntries.size() > MAX_ENTRIES)
      logEntries.subList(0, 30).clear();
  }


  /**
   * Walks the lines from the end of the list backward and prefixes each with "line" and its index.
   * Lines are grouped into chunks of about 1024 characters, with at most 64 chunks, and each chunk
   * becomes a value keyed zlogcat_NN.
   */
  private Map<String, String> packTheLog(List<String> lines) {
    Map<String, String> result = new HashMap<>();

    int maxValueLength = 1024;
    int maxEntries = 64;

    List<String> entries = new ArrayList<>();
    StringBuilder builder = new StringBuilder();

    for (int i = lines.size() - 1; i >= 0; --i) {
      String s = lines.get(i);
      if(s.contains("com.google.android.gms"))
        continue;
      if(s.contains("--------- beginning of"))
        continue;

      // A single line longer than 1024 characters still goes into an empty builder, so one chunk
      // can exceed the limit.
      if(builder.length() != 0 && builder.length() + s.length() > maxValueLength) {
        entries.add(builder.toString());
        builder.replace(0, builder.length(), "");

        // The loop ends before the current line is appended, so no 65th chunk is started.
        if(entries.size() >= maxEntries)
          break;
      }
      // The line that filled a chunk starts the next one.
      builder.append("line").append(i).append(":").append(s).append("\n");

    }
    // The last chunk, full or not, is kept too.
    if(builder.length() != 0)
      entries.add(builder.toString());
    for(int i = entries.size() - 1; i >= 0; --i) {
      // Index 3 gives "zlogcat_03"; chunk 00 holds the lines nearest the end of the list.
      result.put(String.format(Locale.US, "zlogcat_%02d", i), entries.get(i));
    }
    return result;
  }
}
