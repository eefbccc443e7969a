/*
 * Lists documents of one folder by querying the MediaStore collection of the configured file type
 * for rows whose RELATIVE_PATH equals the folder as mapped by getTargetFolderMediaStoreValue. Rows
 * still pending, or with a duration of zero or less, are skipped. The rest go through the optional
 * filter, and readFromCursor turns each accepted row into a ReadableDocumentMediaStore with a
 * content URI built from its _ID.
 */
package io.prover.common.writeable.enumeration;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import io.prover.common.writeable.FileType;
import io.prover.common.writeable.IReadableDocument;
import io.prover.common.writeable.ReadableDocumentMediaStore;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaStoreEnumerationServiceImpl implements IFolderEnumerationService {
    private final Context context;
    private final FileType fileType;

    public MediaStoreEnumerationServiceImpl(Context context, FileType fileType) {
        this.context = context;
        this.fileType = fileType;
    }

    @Override
    public List<IReadableDocument> enumerateFolder(String folder, FilenameFilter filter) {
        // A null context or folder gives an empty list without querying.
        if (context == null || folder == null) {
            return Collections.emptyList();
        }

        List<IReadableDocument> files = new ArrayList<>();

        // Every column read later in this class must be in this projection, or
        // getColumnIndexOrThrow throws IllegalArgumentException.
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.IS_PENDING,
                MediaStore.Files.FileColumns.DURATION,
        };

        String targetFolder = fileType.getTargetFolderMediaStoreValue(folder);
        String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + "=?";
        String[] selectionArgs = new String[]{
                targetFolder
        };
        Uri collection = fileType.getCollection();

        Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                null
        );

        if (cursor != null) {
            try {

                while (cursor.moveToNext()) {
                    // The MediaStore.Video.Media constants name the same MediaColumns columns as
                    // the MediaStore.Files.FileColumns entries in the projection.
                    String filename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    boolean pending = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.IS_PENDING)) != 0;
                    long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                    // A row is dropped before the filter runs when IS_PENDING is nonzero or
                    // DURATION is 0 or negative.
                    if (pending || duration <= 0) {
                        continue;
                    }

                    // The filter sees the caller's folder name as a relative File, not a full
                    // path; a null filter accepts every remaining row.
                    if (filter == null || filter.accept(new File(folder), filename)) {
                        files.add(readFromCursor(collection, targetFolder, cursor));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return files;
    }

    private ReadableDocumentMediaStore readFromCursor(Uri collection, String targetFolder, Cursor cursor) {
        String filename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
        long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
        long dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
        long length = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        long id = cursor.getLong(idIndex);
        // withAppendedId adds the row id as the last path segment, so id 42 gives the collection
        // URI followed by /42.
        Uri contentUri = ContentUris.withAppendedId(collection, id);

        // The stored folder is targetFolder, the MediaStore relative path, not the caller's
        // folder; zipIt is false and SIZE becomes the length.
        ReadableDocumentMediaStore readableDocumentMediaStore = new ReadableDocumentMediaStore(fileType, filename, targetFolder, mimeType, dateAdded, dateTaken, false, contentUri);
        readableDocumentMediaStore.setLength(length);
        return readableDocumentMediaStore;
    }
}
