/*
 * Serves media items from memory. insert copies the given values, tags them with the collection
 * path and gives each item a new empty temporary file; the other calls find the item again by the
 * number at the end of its URI. query picks rows by that id or by collection, then by equality on
 * each "column=?" part of the selection, and fills the size and data columns from the item's file.
 * Both maps share the ids, which one counter hands out across all collections and never reuses.
 */
package io.prover;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The device's media store, which Robolectric lacks: items in memory, each with a file, in the
 * collection it was inserted into. Queries take selections of the form "a=? AND b=?".
 */
public class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, ContentValues> items = new TreeMap<>();
    private final Map<Long, File> files = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A URI whose last segment is all digits names one item, e.g. a path /a/b/7 is item 7 of
     * collection /a/b.
     */
    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    private static String collection(Uri uri) {
        String path = uri.getPath();
        return isItem(uri) ? path.substring(0, path.lastIndexOf('/')) : path;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues item = new ContentValues(values);
        // Kept among the values so query can tell collections apart; a projection can also read it
        // back as a column.
        item.put("collection", collection(uri));
        items.put(id, item);
        try {
            // The file starts empty, so SIZE reads 0 until something is written through openFile.
            File file = File.createTempFile("media", ".bin");
            files.put(id, file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, ContentValues> item : items.entrySet()) {
            ContentValues values = item.getValue();
            // An item URI matches only the row with its id, whatever its collection; a collection
            // URI matches rows stored under that same path.
            if (isItem(uri) ? ContentUris.parseId(uri) != item.getKey() : !collection(uri).equals(values.getAsString("collection"))) continue;
            if (selection != null) {
                String[] columns = selection.split(" AND ");
                boolean match = true;
                for (int i = 0; i < columns.length; i++) {
                    // The i-th "col=?" part is compared as a string with args[i]: "a=? AND b=?"
                    // with {"x","y"} keeps rows whose a is x and whose b is y. A column the row
                    // lacks reads null and fails the match; fewer args than parts throws.
                    match &= args[i].equals(values.getAsString(columns[i].replace("=?", "").trim()));
                }
                if (!match) continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID:
                        row[i] = item.getKey();
                        break;
                    case MediaStore.MediaColumns.SIZE:
                        row[i] = files.get(item.getKey()).length();
                        break;
                    case MediaStore.MediaColumns.DATA:
                        row[i] = files.get(item.getKey()).getPath();
                        break;
                    default:
                        // A column the item was never given comes back null.
                        row[i] = values.get(projection[i]);
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the id counts here, so any URI ending in a known id opens that item's file.
        File file = files.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The selection is ignored; the given values are merged over the stored ones, a repeated
        // key taking the new value.
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item == null) return 0;
        item.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        long id = ContentUris.parseId(uri);
        File file = files.remove(id);
        // The file goes with the row, so a path read earlier from DATA no longer exists.
        if (file != null) file.delete();
        return items.remove(id) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        return item == null ? null : item.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
