package io.prover.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.prover.common.provider.ZipableFileProvider;
import io.prover.common.writeable.FileType;
import io.prover.common.writeable.IReadableDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * Sharing the error report with logs
 * Uses ZipableFileProvider, so make sure to declare it in the AndroidManifest.xml
 */
public class ShareErrorReporter {

    private static final String FILE_PREFIX = "report_";
    private static final String FILE_SUFFIX = ".log";

    private final Context context;

    public ShareErrorReporter(Context context) {
        this.context = context;
    }

    /**
     * Cleanup all previous error reports from the cache
     */
    public static void cleanup(final Context context) {
        // Null when external storage is unavailable. Only report_*.log files are deleted.
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            for (final String fname : dir.list()) {
                if (fname.startsWith(FILE_PREFIX) && fname.endsWith(FILE_SUFFIX)) {
                    new File(dir, fname).delete();
                }
            }
        }
    }

    /**
     * Prepare log files and start sharing intent
     *
     * @param exceptions exceptions to report
     * @param logEntries Additional log entries
     * @param additionalLog additional text to be saved into the xxx.log file
     * @param logcatCollector a mean or collecting the app's logcat... if null - a LogcatCollector is used
     * @param logcatLinesToGetNum amount of system logcat lines... to be collected
     */
    public void share(
            final List<Throwable> exceptions,
            final List<LogEntry> logEntries,
            final String additionalLog,
            final ILogcatCollector logcatCollector,
            final int logcatLinesToGetNum) {
        // Earlier reports are removed first, so only this report stays in the cache.
        cleanup(context);
        final File dir = context.getExternalCacheDir();
        final long time = System.currentTimeMillis();
        final File file = new File(dir, FILE_PREFIX + time + FILE_SUFFIX);
        // The resources close in reverse order. An IOException is printed, and nothing is shared,
        // as the report is missing or partial.
        try (FileOutputStream fop = new FileOutputStream(file);
             Writer writer = new OutputStreamWriter(fop);
             final PrintWriter printer = new PrintWriter(writer)) {
            if (logEntries != null && logEntries.size() > 0) {
                printer.println("LogEntries:");
                for (LogEntry le : logEntries) {
                    printer.println(le.toString());
                }
                printer.println();
            }
            if (exceptions != null && exceptions.size() > 0) {
                printer.println("Exceptions:");
                for (Throwable throwable : exceptions) {
                    // The class name and message come first, then the full stack trace.
                    printer.print(throwable.getClass().getCanonicalName());
                    printer.print(" ");
                    printer.print(throwable.getMessage());
                    throwable.printStackTrace(printer);
                    printer.println();
                }
            }
            printer.println();
            if (additionalLog != null) {
                printer.println("AdditionalLog:");
                printer.println(additionalLog);
                printer.println();
            }

            // With no collector given, a new LogcatCollector supplies the lines.
            ILogcatCollector collector = (logcatCollector != null) ? logcatCollector : new LogcatCollector();
            printer.write("\n\n\nCatLog:\n");
            // The count is passed through unchanged. For RealtimeLogcatCollector, 0 or less means
            // the whole buffer.
            for (final String logLine : collector.getLogLines(logcatLinesToGetNum)) {
                printer.println(logLine);
            }

            writer.flush();
            fop.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Pauses up to 500 ms on this instance's monitor before sharing. A notify on this instance
        // ends the pause early, and so does an interrupt.
        synchronized (this) {
            try {
                wait(500);
            } catch (InterruptedException e) {
                // who cares
            }
        }
        shareFile(file);
    }

    private void shareFile(final File file) {
        // The file provider at the package name plus ".provider" serves the report; its paths
        // must cover the external cache dir.
        Uri contentUri;
        try {
            contentUri = ZipableFileProvider.getUri(context, IReadableDocument.ofFile(file, context, FileType.Document), false);
        } catch (FileNotFoundException e) {
            Log.e("io.prover.", "shareFile: ", e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Prover error report");
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.putExtra(Intent.EXTRA_TEXT, "Prover log");

        // Lets the receiving app open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent shareIntent = Intent.createChooser(intent, "Send report");
        context.startActivity(shareIntent);
    }

}
