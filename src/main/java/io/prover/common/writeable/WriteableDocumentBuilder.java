/*
 * Collects a FileType, a target File and the name split from that file, then makes a writeable
 * document. build makes the folder when needed and returns a WriteableDocumentFile. buildFromUri
 * instead reads an existing MediaStore item's columns and returns a WriteableDocumentMediaStore.
 * setFullFile must come before build, getName or getExtension, which otherwise see nulls.
 */
package io.prover.common.writeable;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Describes a document of one FileType, by its file or its MediaStore URI, and builds it. The name
 * is kept without its extension.
 */
public class WriteableDocumentBuilder {
    private final Context context;
    private final FileType fileType;
    private File fullFile;
    private String name;
    private String extension;

    public WriteableDocumentBuilder(Context context, FileType fileType) {
        this.context = context;
        this.fileType = fileType;
    }

    public WriteableDocumentBuilder setFullFile(File fullFile) {
        this.fullFile = fullFile;
        String fileName = fullFile.getName();
        int dot = fileName.lastIndexOf('.');
        // The split is at the last dot. For example, "a.b.jpg" gives name "a.b" and extension
        // "jpg", and ".cfg" gives an empty name.
        this.name = dot >= 0 ? fileName.substring(0, dot) : fileName;
        // A file name with no dot has a null extension, and the whole name is the name.
        this.extension = dot >= 0 ? fileName.substring(dot + 1) : null;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * A document for the file that setFullFile named; with zipIt its content is written as a zip
     * entry named after the file. Throws when the file's folder can't be made.
     */
    public IWriteableDocument build(boolean zipIt) throws FileNotFoundException {
        File dir = fullFile.getParentFile();
        // Fails only when the folder is missing and mkdirs also fails; an existing folder is left
        // alone.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new FileNotFoundException("Can't make " + dir);
        }
        String fileName = fullFile.getName();
        String mime = FilesService.getInstance().resolveMimeType(fileName);
        // The document gets the full file name with its extension, and only the parent folder's
        // own name, not its path.
        return new WriteableDocumentFile(fileType, fileName, dir == null ? null : dir.getName(), mime, zipIt, fullFile);
    }

    /**
     * A document for an existing MediaStore item. Throws when the URI names none.
     */
    public IWriteableDocument buildFromUri(Uri mediaStoreUri) throws FileNotFoundException {
        String[] projection = {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.SIZE,
        };
        // The indexes below follow the projection: 0 name, 1 MIME type, 2 date added, 3 date
        // taken, 4 relative path, 5 size.
        try (Cursor cursor = context.getContentResolver().query(mediaStoreUri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException(mediaStoreUri.toString());
            }
            // The relative path goes in as the folder, and zipIt is always false for items built
            // from a URI.
            WriteableDocumentMediaStore document = new WriteableDocumentMediaStore(fileType,
                    cursor.getString(0), cursor.getString(4), cursor.getString(1),
                    cursor.getLong(2), cursor.getLong(3), false, mediaStoreUri);
            // Sets the size up front, so length does not have to query the resolver again.
            document.setLength(cursor.getLong(5));
            return document;
        }
    }
}
