/*
 * Tests documents of a FileType that live either as MediaStore entries or as plain files: writing,
 * listing by folder, zipping, renaming, deleting, and JSON and Parcel round trips. setUp installs
 * MediaStoreStandIn as the provider for MediaStore.AUTHORITY, so every content resolver call in
 * these tests reaches it. recordedVideo inserts media rows, and read and write move UTF-8 text
 * through a document's streams.
 */
package io.prover.common.writeable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;

import io.prover.MediaStoreStandIn;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * The stream is closed here even though the caller opened it, and the whole content is decoded
     * as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The output stream is closed before returning, so a test that reads back afterwards sees a
     * finished write.
     */
    private static void write(IWriteableDocument document, Context context, String text) throws Exception {
        try (OutputStream out = document.openForWrite(context)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A recorded video, inserted into the media store as a camera app would. */
    private Uri recordedVideo(String name, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Prover/");
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, following MediaStore
        // conventions, so both mark the same moment.
        values.put(MediaStore.MediaColumns.DATE_ADDED, 1_700_000_000L);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, 1_700_000_000_000L);
        // The row is inserted as pending, which is the state in which it is written before being
        // listed.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        return context.getContentResolver().insert(FileType.Video.getCollection(), values);
    }

    @Test
    public void aMediaStoreVideoIsWrittenThenListedInItsFolder() throws Exception {
        // Two rows go into the same folder, but only clip.mp4 gets content and a nonzero duration.
        // The listing must return that one alone, with its own URI.
        Uri uri = recordedVideo("clip.mp4", 1500);
        recordedVideo("still.mp4", 0);
        IWriteableDocument video = IWriteableDocument.ofMediaStoreUri(uri, context, FileType.Video);
        write(video, context, "frames");

        // Listing by "Prover" has to match the DCIM/Prover/ relative path set in recordedVideo.
        List<IReadableDocument> listed = FilesService.getInstance().getFileEnumeratorService(FileType.Video).enumerateFolder("Prover", null);

        assertEquals(1, listed.size());
        IReadableDocument document = listed.get(0);
        assertEquals("clip.mp4", document.getName());
        assertEquals(uri, document.getMediaStoreUri());
        assertEquals("frames", read(document.open(context)));
    }

    @Test
    public void aFileDocumentIsWrittenPlainOrZippedRenamedAndDeleted() throws Exception {
        File folder = new File(FilesService.getInstance().getDirectory(FileType.Document), "Prover");
        IWriteableDocument plain = IWriteableDocument.ofFile(new File(folder, "note.txt"), context, FileType.Document);
        write(plain, context, "plain text");
        assertEquals("plain text", read(plain.open(context)));

        // The true flag makes the document a zip: the outer file is packed.zip and the single
        // entry is named inner.txt.
        WriteableDocumentFile zipped = new WriteableDocumentFile(FileType.Document, "inner.txt", "Prover", "text/plain", true, new File(folder, "packed.zip"));
        write(zipped, context, "zipped text");
        try (ZipInputStream zip = new ZipInputStream(zipped.open(context))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("inner.txt", entry.getName());
            assertEquals("zipped text", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The extension comes from the outer file name and not from the text/plain mime type.
        assertEquals("zip", zipped.getFileExt());

        // After the rename the old file must be gone while its content is read back from "memo", a
        // name without an extension.
        IWriteableDocument renamed = plain.renameTo(new WriteableDocumentBuilder(context, FileType.Document).setFullFile(new File(folder, "memo")));
        assertEquals("plain text", read(renamed.open(context)));
        assertFalse(new File(folder, "note.txt").exists());
        renamed.delete(context);
        assertFalse(new File(folder, "memo").exists());
    }

    @Test
    public void aDocumentSurvivesJsonAndParcel() throws Exception {
        File file = new File(FilesService.getInstance().getDirectory(FileType.Document), "kept.txt");
        IWriteableDocument document = IWriteableDocument.ofFile(file, context, FileType.Document);
        write(document, context, "kept");

        // The JSON round trip has to keep the absolute path and still open the same content.
        IReadableDocument fromJson = IReadableDocument.ofJson(context, document.toJson());
        assertEquals(file.getAbsolutePath(), fromJson.getFilePath(context));
        assertEquals("kept", read(fromJson.open(context)));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(document, 0);
        // The read position must go back to 0; otherwise reading would start after the written
        // data.
        parcel.setDataPosition(0);
        IReadableDocument fromParcel = parcel.readParcelable(getClass().getClassLoader());
        assertEquals(file.getAbsolutePath(), fromParcel.getFilePath(context));
        assertEquals(FileType.Document, fromParcel.getFileType());

        IReadableDocument media = IReadableDocument.ofMediaStoreUri(recordedVideo("clip.mp4", 1), context, FileType.Video);
        IReadableDocument mediaFromJson = IReadableDocument.ofJson(context, media.toJson());
        assertEquals(media.getMediaStoreUri(), mediaFromJson.getMediaStoreUri());
        // A MediaStore document must come back from JSON as the MediaStore kind with the same URI,
        // not as a file document.
        assertTrue(mediaFromJson instanceof ReadableDocumentMediaStore);
    }
}
