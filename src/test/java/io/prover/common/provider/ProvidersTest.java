/*
 * Checks that documents written under the Document directory's "Prover" folder are served as
 * content URIs by ZipableFileProvider and UnzipFileProvider, and that those URIs reach the intents
 * the app starts. Each test writes TEXT through document(), reads a URI back with read(), asks the
 * provider's cursor for name and size with nameAndSize(), and takes the started intent with
 * sent(). A document is served either as it is or zipped on the fly, and one entry of a zip can be
 * read at any position and hashed. The error reporters must share a text that holds the logged
 * steps and the errors.
 */
package io.prover.common.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.prover.common.model.IOpenable;
import io.prover.common.util.FileHashCalculator;
import io.prover.common.util.LogEntry;
import io.prover.common.util.ShareErrorReporter;
import io.prover.common.v1.utils.CrashlyticsErrorReporter;
import io.prover.common.writeable.ExternalUtil;
import io.prover.common.writeable.FileType;
import io.prover.common.writeable.FilesService;
import io.prover.common.writeable.IReadableDocument;
import io.prover.common.writeable.IWriteableDocument;
import io.prover.common.writeable.WriteableDocumentFile;
import io.prover.common.zip.ZipFileEntry;
import io.prover.common.zip.ZipMediaDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * 36 ASCII characters repeated 200 times gives 7200 bytes, so the UTF-8 byte count equals
     * TEXT.length(), which the size assertions compare against. That length leaves room to probe
     * positions such as 5000 and 7196.
     */
    private static final String TEXT = "0123456789abcdefghijklmnopqrstuvwxyz".repeat(200);
    private final Application context = ApplicationProvider.getApplicationContext();
    private File folder;

    @Before
    public void setUp() {
        // The folder is rebuilt before each test, and document() writes every file into it.
        folder = new File(FilesService.getInstance().getDirectory(FileType.Document), "Prover");
    }

    /**
     * Robolectric's pipes are files whose reader does not wait for the writer, so the reader
     * gives the writing thread a moment first.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Thread.sleep(300);
            return in.readAllBytes();
        }
    }

    private IReadableDocument document(String name, boolean zipIt) throws Exception {
        // With zipIt the document is built with the entry name "inner.txt", the name the zip test
        // later asks UnzipFileProvider for. Otherwise it is a plain file of the given name.
        IWriteableDocument document = zipIt
                ? new WriteableDocumentFile(FileType.Document, "inner.txt", "Prover", "text/plain", true, new File(folder, name))
                : IWriteableDocument.ofFile(new File(folder, name), context, FileType.Document);
        // Try-with-resources closes the stream here, so the whole text is written before any URI
        // is opened on the document.
        try (OutputStream out = document.openForWrite(context)) {
            out.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        return document;
    }

    private Object[] nameAndSize(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // The result of moveToFirst is not checked, so a provider that returns no row makes
            // the column reads below throw instead of returning a name and size.
            cursor.moveToFirst();
            return new Object[]{cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)),
                    cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))};
        }
    }

    /** Reports are shared from a screen. */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Intent sent() {
        // getNextStartedActivity removes the intent it returns from the queue, so every call
        // consumes one started activity. If the app wrapped its intent in a chooser, the inner
        // intent is returned; otherwise the intent itself is.
        Intent chooser = shadowOf(context).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
    }

    @Test
    public void aDocumentOpensAsItIsOrZippedOnTheFly() throws Exception {
        IReadableDocument document = document("report.txt", false);

        // With false the URI serves the file unchanged, so the bytes, the name and the 7200-byte
        // size must all match what was written.
        Uri plain = ZipableFileProvider.getUri(context, document, false);
        assertEquals(TEXT, new String(read(plain), StandardCharsets.UTF_8));
        assertArrayEquals(new Object[]{"report.txt", (long) TEXT.length()}, nameAndSize(plain));

        // With true the same document comes back as a zip with one entry named after the file. The
        // display name ends in .zip instead: "report.txt" is reported as "report.zip".
        Uri zipped = ZipableFileProvider.getUri(context, document, true);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(read(zipped)))) {
            assertEquals("report.txt", zip.getNextEntry().getName());
            assertEquals(TEXT, new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("report.zip", nameAndSize(zipped)[0]);
    }

    @Test
    public void documentsOpenAndShareThroughTheProvider() throws Exception {
        IReadableDocument document = document("shared.txt", false);

        // share sends the provider URI as EXTRA_STREAM, and open sends it as the data of an
        // ACTION_VIEW intent. Both must read back the full text.
        ExternalUtil.INSTANCE.share(context, document);
        Uri shared = sent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(TEXT, new String(read(shared), StandardCharsets.UTF_8));

        ExternalUtil.INSTANCE.open(context, document);
        Intent view = sent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TEXT, new String(read(view.getData()), StandardCharsets.UTF_8));
    }

    @Test
    public void oneEntryOfAZipOpensAndPlaysAtAnyPosition() throws Exception {
        IReadableDocument packed = document("packed.zip", true);
        // The URI points at the "inner.txt" entry inside packed.zip rather than at the zip file
        // itself.
        Uri entry = UnzipFileProvider.getUri(context, packed, "inner.txt");

        assertEquals(TEXT, new String(read(entry), StandardCharsets.UTF_8));
        assertArrayEquals(new Object[]{"inner.txt", (long) TEXT.length()}, nameAndSize(entry));

        // parseEntry turns the URI back into the entry, whose media data source is then read at
        // arbitrary offsets.
        ZipFileEntry zipEntry = UnzipFileProvider.parseEntry(entry, context);
        try (ZipMediaDataSource source = zipEntry.getZipMediaDatasource()) {
            assertEquals(TEXT.length(), source.getSize());
            // The offsets jump forward and back (5000, then 10, then 3000), so each read must not
            // depend on the one before. TEXT.length() - 4 = 7196 reads the last four bytes.
            for (int position : new int[]{5000, 10, 3000, TEXT.length() - 4}) {
                byte[] bytes = new byte[4];
                assertEquals(4, source.readAt(position, bytes, 0, 4));
                assertEquals(TEXT.substring(position, position + 4), new String(bytes, StandardCharsets.UTF_8));
            }
            // A read starting exactly at the end, offset 7200, returns -1 rather than 0 bytes.
            assertEquals(-1, source.readAt(TEXT.length(), new byte[4], 0, 4));
        }

        // The expected digest is taken over the uncompressed text, so the calculator must hash the
        // entry's content and not its compressed bytes.
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(TEXT.getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected, new FileHashCalculator(zipEntry).calculateHash());

        // the calculator closes the stream it opened from a document
        AtomicBoolean closed = new AtomicBoolean();
        // This IOpenable returns a stream that only records its close, so the assertion shows that
        // calculateHash closes what it opened.
        new FileHashCalculator(new IOpenable() {
            @Override
            public String getName() {
                return "inner.txt";
            }

            @Override
            public long length() {
                return TEXT.length();
            }

            @Override
            public String getMime() {
                return "text/plain";
            }

            @Override
            public InputStream open() {
                return new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)) {
                    @Override
                    public void close() {
                        closed.set(true);
                    }
                };
            }
        }).calculateHash();
        assertTrue(closed.get());
    }

    @Test
    public void anErrorReportIsSharedWithTheLog() throws Exception {
        // One error, one log entry and extra text are passed in; the report shared from the
        // activity must contain all three.
        new ShareErrorReporter(activity()).share(Collections.singletonList(new IllegalStateException("boom")),
                Collections.singletonList(new LogEntry("step one", null, null)), "extra words", null, 5);

        String report = new String(read(sent().getParcelableExtra(Intent.EXTRA_STREAM)), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("step one"));
        // The error is written as its class name, a space and its message.
        assertTrue(report, report.contains("java.lang.IllegalStateException boom"));
        assertTrue(report, report.contains("extra words"));
    }

    @Test
    public void theCrashReporterForwardsLogsAndErrorsAndSharesThem() throws Exception {
        CrashlyticsErrorReporter reporter = new CrashlyticsErrorReporter();
        reporter.log("opened", Map.of("screen", "main"));
        // The same message is logged twice, yet the assertion below expects only one "opened"
        // entry in the Crashlytics logs.
        reporter.log("opened", Map.of("screen", "main"));
        Throwable error = new IllegalArgumentException("bad input");
        // The attribute map is expected to arrive as the Crashlytics custom key "order" with the
        // value "42", next to the recorded exception.
        reporter.reportError(error, Map.of("order", "42"), 0);

        // The assertions read the logs, customKeys and exceptions fields of this instance
        // directly.
        FirebaseCrashlytics crashes = FirebaseCrashlytics.getInstance();
        assertEquals(1, Collections.frequency(crashes.logs, "opened"));
        assertEquals("42", crashes.customKeys.get("order"));
        assertTrue(crashes.exceptions.contains(error));

        // share must then produce a report holding both the logged message and the error's
        // message.
        reporter.share(activity(), "subject line");
        String report = new String(read(sent().getParcelableExtra(Intent.EXTRA_STREAM)), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("opened"));
        assertTrue(report, report.contains("bad input"));
    }
}
