/*
 * Implements a readable document backed by a plain File, on top of ReadableDocumentBase. The
 * absolute path is the one piece of state it adds. That path is what goes into the Parcel and the
 * JSON, serves as the unique tag, and rebuilds the File on the way back. Length, dates and streams
 * are read from the file system on each call. toWriteableDoc copies this document into a
 * WriteableDocumentFile.
 */
package io.prover.common.writeable;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document that is a plain file.
 */
public class ReadableDocumentFile extends ReadableDocumentBase {

    /**
     * Restores through the Parcel constructor, which reads the base fields before the path.
     */
    public static final Creator<ReadableDocumentFile> CREATOR = new Creator<ReadableDocumentFile>() {
        @Override
        public ReadableDocumentFile createFromParcel(Parcel in) {
            return new ReadableDocumentFile(in);
        }

        @Override
        public ReadableDocumentFile[] newArray(int size) {
            return new ReadableDocumentFile[size];
        }
    };

    protected final File file;
    protected final String filePath;

    public ReadableDocumentFile(FileType fileType, String name, String folder, String mimeType, boolean zipIt, File file) {
        super(fileType, name, folder, mimeType, zipIt);
        this.file = file;
        // Stored as an absolute path so that a document rebuilt from it names the same file.
        this.filePath = file.getAbsolutePath();
    }

    public ReadableDocumentFile(Context context, JSONObject json) throws JSONException {
        super(context, json);
        // Throws JSONException when "path" is missing.
        this.filePath = json.getString("path");
        this.file = new File(filePath);
    }

    protected ReadableDocumentFile(Parcel in) {
        super(in);
        // Must be read after the base fields, in the order writeToParcel writes them.
        this.filePath = in.readString();
        this.file = new File(filePath);
    }

    ReadableDocumentFile(ReadableDocumentFile src) {
        super(src);
        // The same File object is shared with the source, not re-created.
        this.file = src.file;
        this.filePath = src.filePath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields; the Parcel constructor reads them back in this same
        // order.
        dest.writeString(filePath);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("path", filePath);
        return json;
    }

    /**
     * ParcelFileDescriptor's mode for a mode string such as "r", "w" or "rw".
     */
    protected static int parseMode(String mode) {
        return ParcelFileDescriptor.parseMode(mode);
    }

    @Override
    public Uri getMediaStoreUri() {
        // Plain files have no MediaStore item, so callers must fall back to the path or the File.
        return null;
    }

    @Override
    public String getFilePath(Context context) {
        return filePath;
    }

    @Override
    public long length(Context context) {
        // File.length gives 0 when the file does not exist, so a missing file looks empty here.
        return file.length();
    }

    @Override
    public InputStream open(Context context) throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getUniqueTag() {
        // The absolute path tells documents apart, so two documents for the same file share a tag.
        return filePath;
    }

    @Override
    public ParcelFileDescriptor openParcelFileDescriptor(Context context, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, parseMode(mode));
    }

    @Override
    public long getDateAddedSecs() {
        // The modification time is in milliseconds and is truncated to seconds; for example, 1,699
        // ms gives 1.
        return file.lastModified() / 1000;
    }

    @Override
    public long getLastModified(Context context) {
        return file.lastModified();
    }

    @Override
    public IWriteableDocument toWriteableDoc() {
        return new WriteableDocumentFile(this);
    }
}
