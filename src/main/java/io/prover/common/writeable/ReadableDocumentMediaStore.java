/*
 * Implements a readable document for a MediaStore item, reached only through its content URI. The
 * URI and the added and taken dates are fixed at construction. The length is cached only when it
 * is set or comes from a Parcel. The path and, when no length is cached, the size are queried from
 * the ContentResolver on each call through readColumn. Streams and file descriptors are opened
 * through the resolver as well. toWriteableDoc copies this document into a
 * WriteableDocumentMediaStore.
 */
package io.prover.common.writeable;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document that is a MediaStore item, reached through its content URI.
 */
public class ReadableDocumentMediaStore extends ReadableDocumentBase {

    public static final Creator<ReadableDocumentMediaStore> CREATOR = new Creator<ReadableDocumentMediaStore>() {
        @Override
        public ReadableDocumentMediaStore createFromParcel(Parcel in) {
            return new ReadableDocumentMediaStore(in);
        }

        @Override
        public ReadableDocumentMediaStore[] newArray(int size) {
            return new ReadableDocumentMediaStore[size];
        }
    };

    protected final Uri mediaStoreUri;
    /**
     * Read as seconds: getLastModified multiplies it by 1000 and getDateAddedSecs returns it as
     * is.
     */
    protected final long dateAdded;
    /**
     * Read as milliseconds, with zero or less meaning none.
     */
    protected final long dateTaken;
    /**
     * -1 until set or read from the MediaStore.
     */
    private long length = -1;

    public ReadableDocumentMediaStore(FileType fileType, String name, String folder, String mimeType, long dateAdded, long dateTaken, boolean zipIt, Uri mediaStoreUri) {
        super(fileType, name, folder, mimeType, zipIt);
        this.dateAdded = dateAdded;
        this.dateTaken = dateTaken;
        this.mediaStoreUri = mediaStoreUri;
    }

    public ReadableDocumentMediaStore(Context context, JSONObject json) throws JSONException {
        super(context, json);
        this.mediaStoreUri = Uri.parse(json.getString("storeUri"));
        // optLong gives 0 for a missing key, so an absent "taken" makes getLastModified fall back
        // to the added date.
        this.dateAdded = json.optLong("added");
        this.dateTaken = json.optLong("taken");
    }

    protected ReadableDocumentMediaStore(Parcel in) {
        super(in);
        // Read back in exactly the order writeToParcel writes: URI, added, taken, length.
        this.mediaStoreUri = Uri.parse(in.readString());
        this.dateAdded = in.readLong();
        this.dateTaken = in.readLong();
        // The length travels in a Parcel, unlike the JSON form, where it starts again at -1.
        this.length = in.readLong();
    }

    ReadableDocumentMediaStore(ReadableDocumentMediaStore src) {
        super(src);
        this.mediaStoreUri = src.mediaStoreUri;
        this.dateAdded = src.dateAdded;
        this.dateTaken = src.dateTaken;
        this.length = src.length;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mediaStoreUri.toString());
        dest.writeLong(dateAdded);
        dest.writeLong(dateTaken);
        // Last field written, matching the Parcel constructor's read order.
        dest.writeLong(length);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("storeUri", mediaStoreUri.toString());
        json.put("added", dateAdded);
        json.put("taken", dateTaken);
        return json;
    }

    public void setLength(long length) {
        this.length = length;
    }

    @Override
    public Uri getMediaStoreUri() {
        return mediaStoreUri;
    }

    /**
     * The path the MediaStore keeps for the item, or null when it has none or the item is gone.
     */
    @Override
    public String getFilePath(Context context) {
        // Each call queries the resolver again; nothing is cached.
        return readColumn(context, MediaStore.MediaColumns.DATA);
    }

    @Override
    public long length(Context context) {
        // A negative length means none was set, so the SIZE column is queried; the answer is not
        // stored, so every such call queries again.
        if (length < 0) {
            String size = readColumn(context, MediaStore.MediaColumns.SIZE);
            // An item the resolver no longer finds gives 0 rather than an error.
            return size == null ? 0 : Long.parseLong(size);
        }
        return length;
    }

    private String readColumn(Context context, String column) {
        // Only the first row and its single projected column are read; try-with-resources closes
        // the cursor on every path.
        try (Cursor cursor = context.getContentResolver().query(mediaStoreUri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    @Override
    public InputStream open(Context context) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(mediaStoreUri);
        // The resolver can return null for a stream, so that case is turned into the same
        // exception as a missing file.
        if (stream == null) throw new FileNotFoundException(mediaStoreUri.toString());
        return stream;
    }

    /**
     * MediaStore items are reached through their URI, not a File.
     */
    @Override
    public File getFile() {
        return null;
    }

    @Override
    public String getUniqueTag() {
        return mediaStoreUri.toString();
    }

    @Override
    public ParcelFileDescriptor openParcelFileDescriptor(Context context, String mode) throws FileNotFoundException {
        // The mode string goes to the resolver unchanged, unlike the file-based document, which
        // parses it.
        return context.getContentResolver().openFileDescriptor(mediaStoreUri, mode);
    }

    @Override
    public long getDateAddedSecs() {
        return dateAdded;
    }

    @Override
    public long getLastModified(Context context) {
        // The taken time is used when known. Otherwise the added seconds are scaled to
        // milliseconds; for example, added = 1,000 with taken = 0 gives 1,000,000.
        return (dateTaken > 0 ? dateTaken : dateAdded * 1000);
    }

    @Override
    public IWriteableDocument toWriteableDoc() {
        return new WriteableDocumentMediaStore(this);
    }
}
