/*
 * A stored document that lives either as a plain file or as a media store entry. It can be passed
 * between components as a Parcelable or saved as JSON. Static factories build documents through
 * WriteableDocumentBuilder from a path, a File or a media store Uri, and ofJson restores one from
 * its JSON form.
 */
package io.prover.common.writeable;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public interface IReadableDocument extends Parcelable {

    Uri getMediaStoreUri();

    String getFilePath(Context context);

    long length(Context context);

    InputStream open(Context context) throws IOException;

    static IReadableDocument ofPath(String fullPath, Context context, FileType fileType) throws FileNotFoundException {
        return ofFile( new File(fullPath), context, fileType);
    }

    /**
     * The builder's result is also an IWriteableDocument, so read-only callers still receive a
     * writable object typed as readable.
     */
    static IReadableDocument ofFile(final File fullFile, final Context context, FileType forMediaType) throws FileNotFoundException {
        WriteableDocumentBuilder builder = new WriteableDocumentBuilder(context, forMediaType);
        builder.setFullFile( fullFile);
        return builder.build(false);
    }

    static IReadableDocument ofMediaStoreUri(final Uri mediaStoreUri, final Context context, FileType forMediaType) throws FileNotFoundException {
        WriteableDocumentBuilder builder = new WriteableDocumentBuilder(context, forMediaType);
        return builder.buildFromUri( mediaStoreUri);
    }

    File getFile();

    String getUniqueTag();

    String getMimeType();

    String getFileExt();

    String getName();

    JSONObject toJson() throws JSONException;

    String getFolder();

    FileType getFileType();

    ParcelFileDescriptor openParcelFileDescriptor(final Context context, final String mode) throws FileNotFoundException;

    long getDateAddedSecs();

    IWriteableDocument toWriteableDoc();

    long getLastModified(Context context);

    /**
     * The media store form is chosen only when the JSON has a "storeUri" key and the device runs
     * Android Q or later. Everything else, including store-backed JSON read on older versions, is
     * restored as a file document.
     */
    static IReadableDocument ofJson(final Context context, final JSONObject json) throws JSONException {
        if (json.has("storeUri") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ReadableDocumentMediaStore(context, json);
        }
        return new ReadableDocumentFile(context, json);
    }
}
