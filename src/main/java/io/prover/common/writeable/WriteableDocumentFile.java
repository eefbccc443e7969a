/*
 * Wraps a plain file on disk as a writable document, adding write, rename, descriptor and delete
 * operations on top of the readable file type. Output goes through createOutputStream, which
 * creates missing parent folders and hands OutputStreamWrapper a callback that runs onDone with
 * the application context. When zipIt is set, openForWrite wraps that stream in a zip stream
 * holding one entry named after the document. A descriptor from getFileDescriptor stays in pfd
 * until onDone releases it, and onDone also asks the media scanner, two seconds later on the main
 * thread, to index filePath.
 */
package io.prover.common.writeable;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteableDocumentFile extends ReadableDocumentFile implements IWriteableDocument, Parcelable {
    private static final String TAG = WriteableDocumentFile.class.getSimpleName();

    /**
     * Rebuilds instances through the protected Parcel constructor; pfd is a private transient
     * field of this class, so a recreated instance starts with no open descriptor.
     */
    public static final Creator<WriteableDocumentFile> CREATOR = new Creator<WriteableDocumentFile>() {
        @Override
        public WriteableDocumentFile createFromParcel(Parcel in) {
            return new WriteableDocumentFile(in);
        }

        @Override
        public WriteableDocumentFile[] newArray(int size) {
            return new WriteableDocumentFile[size];
        }
    };
    /**
     * Holds the descriptor from the latest getFileDescriptor call; onDone closes it and sets it
     * back to null.
     */
    private transient ParcelFileDescriptor pfd;

    public WriteableDocumentFile(FileType fileType, String name, String folder, String mimeType, boolean zipIt, File file) {
        super(fileType, name, folder, mimeType, zipIt, file);
    }

    public WriteableDocumentFile(Context context, JSONObject json) throws JSONException {
        super(context, json);
    }

    protected WriteableDocumentFile(Parcel in) {
        super(in);
    }

    WriteableDocumentFile(ReadableDocumentFile file) {
        super(file);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public IWriteableDocument renameTo(WriteableDocumentBuilder builder) {
        // The new file stays in the same parent folder and takes the builder name exactly, with no
        // extension appended. On failure this same instance is returned; on success a new instance
        // carries the new name and file, while this one keeps the old path.
        File newFile = new File(this.file.getParentFile(), builder.getName());
        if (this.file.renameTo(newFile)) {
            return new WriteableDocumentFile(this.fileType, newFile.getName(), this.folder, this.mimeType, this.zipIt, newFile);
        } else {
            return this;
        }
    }

    @Override
    public OutputStream openForWrite(Context context) throws IOException {
        OutputStream fileOutputStream = createOutputStream(context);
        if (zipIt) {
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            // Bytes written to the returned stream land in this single entry; closing the zip
            // stream writes the zip trailer and then closes the wrapped file stream.
            zipOutputStream.putNextEntry(new ZipEntry(name));
            return zipOutputStream;
        } else {
            return fileOutputStream;
        }
    }

    private OutputStream createOutputStream(Context context) throws IOException {
        // The callback keeps the application context rather than the caller's, since onDone uses
        // it later for a delayed media scan.
        final Context appContext = context.getApplicationContext();
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // FileOutputStream truncates an existing file, so opening for write replaces its previous
        // content.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        return new OutputStreamWrapper(fileOutputStream, () -> onDone(appContext));
    }

    @Override
    public FileDescriptor getFileDescriptor(Context context, String mode) throws FileNotFoundException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // A descriptor opened by an earlier call is released first.
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                Log.e(TAG, "getFileDescriptor: ", e);
            }
        }
        // The mode string goes through parseMode to get ParcelFileDescriptor flags; the descriptor
        // is kept in pfd so close can release it.
        pfd = ParcelFileDescriptor.open(file, parseMode(mode));
        return pfd == null ? null : pfd.getFileDescriptor();
    }

    @Override
    public void close(Context context) {
        onDone(context);
    }

    private void onDone(final Context context) {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (Exception e) {
                Log.e(TAG, "onDone: ", e);
            }
            pfd = null;
        }

        // The scan is posted 2000 ms later on the main looper whether or not a descriptor was
        // open, so files written through the output stream are indexed too.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            MediaScannerConnection.scanFile(context, new String[]{this.filePath}, null, null);
        }, 2000);
    }

    @Override
    public void delete(Context context) {
        // close runs first so the descriptor is released and the scan is scheduled before the file
        // is removed.
        close(context);
        if (this.file.exists()) {
            this.file.delete();
        }
    }

    @Override
    public ParcelFileDescriptor openParcelFileDescriptor(Context context, String mode) throws FileNotFoundException {
        // This descriptor is not stored in pfd, so close does not release it and the caller must
        // close it.
        return ParcelFileDescriptor.open(file, parseMode(mode));
    }

    @Override
    public IWriteableDocument toWriteableDoc() {
        return this;
    }
}
