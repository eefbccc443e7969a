/*
 * Writes documents through the Android MediaStore, addressing each by its content URI rather than
 * a file path. openForWrite opens a write descriptor through the content resolver and wraps it in
 * a stream whose callback calls onDoneQ. When zipIt is set, it adds one zip entry named after the
 * document. Only one descriptor is tracked in pfd at a time: createOutputStream refuses a second,
 * and getFileDescriptor hands back the open one. onDoneQ closes that descriptor, then clears
 * IS_PENDING and stamps DATE_MODIFIED, so the row is marked finished only after writing ends.
 */
package io.prover.common.writeable;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writeable document for the MediaStore allowed file types.
 */
public class WriteableDocumentMediaStore extends ReadableDocumentMediaStore implements IWriteableDocument, Parcelable {
    private static final String TAG = WriteableDocumentMediaStore.class.getSimpleName();

    public static final Creator<WriteableDocumentMediaStore> CREATOR = new Creator<WriteableDocumentMediaStore>() {
        @Override
        public WriteableDocumentMediaStore createFromParcel(Parcel in) {
            return new WriteableDocumentMediaStore(in);
        }

        @Override
        public WriteableDocumentMediaStore[] newArray(int size) {
            return new WriteableDocumentMediaStore[size];
        }
    };
    /**
     * Set by createOutputStream or getFileDescriptor; a non-null value means the document is open
     * and makes onDoneQ update the row.
     */
    private transient ParcelFileDescriptor pfd;

    public WriteableDocumentMediaStore(FileType fileType, String name, String folder, String mimeType, long dateAdded, long dateTaken, boolean zipIt, Uri mediaStoreUri) {
        super(fileType, name, folder, mimeType, dateAdded, dateTaken, zipIt, mediaStoreUri);
    }

    public WriteableDocumentMediaStore(Context context, JSONObject json) throws JSONException {
        super(context, json);
    }

    protected WriteableDocumentMediaStore(Parcel in) {
        super(in);
    }

    WriteableDocumentMediaStore(ReadableDocumentMediaStore file) {
        super(file);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public IWriteableDocument renameTo(WriteableDocumentBuilder builder) {
        // Only MediaStore metadata changes: TITLE gets the bare name and DISPLAY_NAME gets name
        // plus extension, so name clip with extension mp4 gives clip.mp4. The same instance is
        // returned whatever the update does, and its own name field is left as it was.
        Context context = builder.getContext();

        ContentValues newFile = new ContentValues(2);
        newFile.put(MediaStore.MediaColumns.TITLE, builder.getName());
        newFile.put(MediaStore.MediaColumns.DISPLAY_NAME, builder.getName() + "." + builder.getExtension());
        context.getContentResolver().update(mediaStoreUri, newFile, null, null);

        return this;
    }

    @Override
    public OutputStream openForWrite(Context context) throws IOException {
        OutputStream fileOutputStream = createOutputStream(context);
        if (zipIt) {
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            zipOutputStream.putNextEntry(new ZipEntry(name));
            return zipOutputStream;
        } else {
            return fileOutputStream;
        }
    }

    private OutputStream createOutputStream(Context context) throws IOException {
        final Context appContext = context.getApplicationContext();
        // A second open while pfd is set fails with IOException instead of replacing the
        // descriptor the first stream writes through.
        if (pfd != null) {
            throw new IOException("File already open");
        }

        // Mode "w" opens for writing; the descriptor is kept in pfd so onDoneQ can close it and
        // finish the row.
        pfd = context.getContentResolver().openFileDescriptor(mediaStoreUri, "w");
        FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
        return new OutputStreamWrapper(fileOutputStream, () -> onDoneQ(appContext));
    }

    @Override
    public FileDescriptor getFileDescriptor(Context context, String mode) throws FileNotFoundException {
        // An already open descriptor is returned as is, whatever mode it was opened with, so the
        // mode argument only matters when nothing is open.
        if (pfd == null) {
            pfd = context.getContentResolver().openFileDescriptor(mediaStoreUri, mode);
        }
        return pfd == null ? null : pfd.getFileDescriptor();
    }

    @Override
    public void close(Context context) {
        onDoneQ(context);
    }

    private void onDoneQ(final Context context) {
        // With no open descriptor nothing happens, so a second close leaves the row untouched.
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Exception e) {
                Log.e(TAG, "onDoneQ: ", e);
            }
            pfd = null;

            // A SecurityException from the update is logged and swallowed, so close does not fail
            // for lack of permission.
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // DATE_MODIFIED is stored in seconds, so milliseconds are divided by 1000; for
                // example 5500 ms becomes 5 through integer division.
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                context.getContentResolver().update(mediaStoreUri, values, null, null);
            } catch (SecurityException e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    }

    @Override
    public void delete(Context context) {
        // When getFilePath returns null, neither close nor the delete runs.
        String currentPath = getFilePath(context);

        if (currentPath != null) {
            close(context);
            try {
                context.getContentResolver().delete(mediaStoreUri, null, null);
            } catch (SecurityException e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openParcelFileDescriptor(Context context, String mode) throws FileNotFoundException {
        // Returns a fresh descriptor that is not kept in pfd, so the caller must close it, and
        // onDoneQ does not clear IS_PENDING on its behalf.
        return context.getContentResolver().openFileDescriptor(mediaStoreUri, mode);
    }
}
