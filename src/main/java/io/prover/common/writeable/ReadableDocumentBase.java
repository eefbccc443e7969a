/*
 * Holds the fields every document shares: name, folder, MIME type, a zip flag and the FileType. It
 * moves them to and from JSON and Parcels. The JSON constructor requires a path or store Uri to be
 * present but leaves that location to subclasses. When no MIME type was stored, type information
 * is derived from the name.
 */
package io.prover.common.writeable;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReadableDocumentBase implements IReadableDocument, Parcelable {
    protected final String name;
    protected final String folder;
    protected final String mimeType;
    /**
     * When set, the reported extension is "zip" whatever the name ends with.
     */
    protected final boolean zipIt;
    protected final FileType fileType;

    private static final String KEY_NAME = "name";
    private static final String KEY_FOLDER = "fld";
    private static final String KEY_MIME = "mime";
    private static final String KEY_ZIPIT = "zip";
    private static final String KEY_FILE_TYPE = "ftype";
    /**
     * The same key that IReadableDocument.ofJson checks to choose the media store form.
     */
    private static final String KEY_STORE_URI = "storeUri";
    private static final String KEY_PATH = "path";

    public ReadableDocumentBase(FileType fileType, String name, String folder, String mimeType,
                                final boolean zipIt) {
        this.fileType = fileType;
        this.name = name;
        this.folder = folder;
        this.mimeType = mimeType;
        this.zipIt = zipIt;
    }

    /**
     * "name", "zip" and "ftype" must be present, while "fld" and "mime" may be missing or null. At
     * least one of "path" or "storeUri" must be non-null or JSONException is thrown; their values
     * are not kept here.
     */
    public ReadableDocumentBase(
            final Context context,
            final JSONObject json) throws JSONException{
        this.name = json.getString(KEY_NAME);
        this.folder = json.isNull(KEY_FOLDER) ? null : json.getString(KEY_FOLDER);
        this.mimeType = json.isNull(KEY_MIME) ? null : json.getString(KEY_MIME);
        this.zipIt = json.getBoolean(KEY_ZIPIT);
        this.fileType = FileType.valueOf(json.getString(KEY_FILE_TYPE));

        String mediaStoreUriString = json.isNull(KEY_STORE_URI) ? null : json.getString(KEY_STORE_URI);

        String filePath = json.isNull(KEY_PATH) ? null :json.getString(KEY_PATH);

        if (filePath == null && mediaStoreUriString == null) {
            throw new JSONException("filePath and mediaStoreUri is null");
        }
    }

    /**
     * Reads in the exact order writeToParcel writes. The file type travels as its enum ordinal, so
     * both sides need the same FileType constant order.
     */
    protected ReadableDocumentBase(Parcel in) {
        name = in.readString();
        folder = in.readString();
        mimeType = in.readString();
        zipIt = in.readByte() != 0;
        fileType = FileType.values()[in.readByte()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString( folder);
        dest.writeString(mimeType);
        dest.writeByte( (byte)(zipIt ? 1 : 0));
        dest.writeByte( (byte)fileType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ReadableDocumentBase(final ReadableDocumentBase src) {
        this.name = src.name;
        this.folder = src.folder;
        this.mimeType = src.mimeType;
        this.zipIt = src.zipIt;
        this.fileType = src.fileType;
    }
    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getLastModified(Context context) {
        return 0;
    }

    @Override
    public String getMimeType() {

        // With no stored type, the extension is looked up: "clip.mp4" looks up "mp4", and a zipped
        // document looks up "zip". An unknown extension, or a name without one, still returns
        // null.
        if (mimeType == null) {
            String ext = getFileExt();
            if (ext != null) {
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }
        return this.mimeType;
    }

    public String getFileExt() {
        if (zipIt) {
            return "zip";
        }
        // The last dot wins: "a.tar.gz" gives "gz", and "README" gives null.
        int ndx = name.lastIndexOf( ".");
        if (ndx >= 0) {
            return name.substring(ndx + 1);
        }
        return null;
    }

    @Override
    public String getFolder() {
        return this.folder;
    }

    /**
     * Writes only the shared fields; the path or store Uri that the JSON constructor requires is
     * not written here.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put( KEY_NAME, this.name);
        json.put( KEY_FOLDER, this.folder);
        json.put( KEY_MIME, this.mimeType);
        json.put( KEY_ZIPIT, this.zipIt);
        json.put( KEY_FILE_TYPE, this.fileType.name());

        return json;
    }

    public FileType getFileType() {
        return this.fileType;
    }
}
