package io.prover.common.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.net.URISyntaxException;

/**
 * File path helper
 */
public class PathUtil {

    /**
     * Tries to find the existing path to a file by its Uri
     *
     * @param context whatever
     * @param uri file uri from read/write event
     * @return the File path or null
     */
    public static String getExistingFilePath(final Context context, final Uri uri) {
        // Any exception from getPath, including a malformed document id, is logged and the
        // fallback below still runs.
        try {
            final String path = getPath(context, uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        } catch (Exception e) {
            Log.e("io.prover.", e.getMessage(), e);
        }
        try {
            // Fallback treats the raw document id as a file path. It is accepted only if a file
            // exists there, and a non-document Uri throws and is caught below.
            final String path = DocumentsContract.getDocumentId(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        } catch (Exception e) {
            Log.e("io.prover.", e.getMessage(), e);
        }
        // Null when neither attempt gives a path to an existing file.
        return null;
    }

    /**
     * Convert a Uri to a path, if possible
     *
     * @param context whatever
     * @param uri uri
     * @return file or content path
     * @throws URISyntaxException if something goes wrong
     */
    public static String getPath(final Context context, final Uri uri)
            throws URISyntaxException {
        Uri selectedUri = uri;
        String selectionCriteria;
        String[] selectionArgs;
        // Only document Uris get provider-specific handling. Other Uris go straight to the scheme
        // check with no selection.
        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), selectedUri)) {
            if (isExternalStorageDocument(selectedUri)) {
                final String docId = DocumentsContract.getDocumentId(selectedUri);
                // Ids look like "x:Movies/clip.mp4". The part after ':' is appended to the
                // external storage directory, giving ".../Movies/clip.mp4". An id with no ':'
                // throws here.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(selectedUri)) {
                final String id = DocumentsContract.getDocumentId(selectedUri);
                // The id must be numeric or Long.valueOf throws. It becomes a downloads content
                // Uri so the query below can read _data.
                selectedUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                selectionCriteria = null;
                selectionArgs = null;
            } else if (isMediaDocument(selectedUri)) {
                final String docId = DocumentsContract.getDocumentId(selectedUri);
                // Media ids are "type:rowId". The type picks the collection and the rowId goes
                // into the _id selection. An unknown type keeps the document Uri itself.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    selectedUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    selectedUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    selectedUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selectionCriteria = "_id=?";
                selectionArgs = new String[]{split[1]};
            } else {
                selectionCriteria = null;
                selectionArgs = null;
            }
        } else {
            selectionCriteria = null;
            selectionArgs = null;
        }
        // The scheme match ignores case. Any scheme other than content or file gives null.
        if ("content".equalsIgnoreCase(selectedUri.getScheme())) {
            final String[] projection = {"_data"};
            // The cursor is closed however the lookup ends.
            try (Cursor cursor = context.getContentResolver().query(selectedUri, projection, selectionCriteria, selectionArgs, null)) {
                // Any failure here is swallowed and gives null. This includes a null cursor or a
                // missing _data column.
                int column_index = cursor.getColumnIndexOrThrow("_data");
                // Only the first row is used.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(selectedUri.getScheme())) {
            return selectedUri.getPath();
        }
        return null;
    }

    /**
     * Is it an external file path?
     *
     * @param uri file uri
     * @return t/f
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Is it from the downloads directory?
     *
     * @param uri file uri
     * @return t/f
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Is it from the media store?
     *
     * @param uri file uri
     * @return t/f
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Extension of the file name (without the dot), or an empty string if there is none
     */
    public static String getFileExt(final File file) {
        // Examples: "a.tar.gz" gives "gz", "name." gives "", and ".hidden" gives "hidden" because
        // a leading dot at index 0 still counts.
        final String fileName = file.getName();
        final int lastIndexOf = fileName.lastIndexOf('.');
        if (lastIndexOf < 0 || lastIndexOf == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(lastIndexOf + 1);

    }

}
