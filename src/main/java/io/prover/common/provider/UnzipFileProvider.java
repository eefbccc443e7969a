/*
 * Serves single entries of zip archives through content URIs. getUri encodes a document and entry
 * name into a URI under the package name plus the suffix authority. When a client opens or queries
 * that URI, parseEntry rebuilds the document through the path strategy of the URI's authority and
 * pairs it with the entry name. openFile hands back a pipe fed with the unzipped entry, and query
 * reports the entry's display name and size.
 */
package io.prover.common.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.Nullable;

import io.prover.common.writeable.IReadableDocument;
import io.prover.common.zip.ZipFileEntry;

import java.io.FileNotFoundException;
import java.io.IOException;

public class UnzipFileProvider extends FileProvider {

    /**
     * Appended to the package name to form the authority that getUri builds URIs under.
     */
    public static final String SUFFIX = ".unzipProvider";

    public static Uri getUri(final Context context, final IReadableDocument document, final String zipEntryName) {
        final String packageAuthority = context.getPackageName() + SUFFIX;
        return new ProviderZipFile(document, zipEntryName).toUri(context, packageAuthority);
    }


    public static ProviderZipFile parseDocument(Uri uri, final Context context) throws IOException {
        // The strategy is looked up from the URI's own authority, so the same authority must be
        // used when building and when parsing.
        final FileProvider.PathStrategy provider = FileProvider.getPathStrategy(context, uri.getAuthority());
        return new ProviderZipFile(context, uri, provider);
    }

    public static ZipFileEntry parseEntry(Uri uri, final Context context) throws IOException {
        final ProviderZipFile file = parseDocument(uri, context);
        return new ZipFileEntry(context, file.document, file.zipEntryName,  uri);
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {

        final Context context = getContext();

        if (context == null) {
            throw new FileNotFoundException("context is null");
        }

        // If parsing or unzipping fails, the error is logged and the file is not found, rather
        // than the whole archive served in place of the entry.
        try {
            return parseEntry(uri, context).startUnzipPipe();
        } catch (final IOException e) {
            Log.e("io.prover.", "openFile: ", e);
            // Only FileNotFoundException may leave openFile, so the IOException is rewrapped with
            // its cause kept.
            throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
        }
    }

    @Nullable
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {

        final ZipFileEntry entry;

        {
            final Context context = getContext();
            try {
                if (context == null) {
                    Log.e("io.prover.", "query: ", new NullPointerException("context is null"));
                    // An empty cursor with the requested columns, or the default ones, is returned
                    // instead of null or an exception.
                    return new MatrixCursor(projection == null ? COLUMNS : projection, 0);
                }
                entry = parseEntry(uri, context);
            } catch (final IOException e) {
                Log.e("io.prover.", "query: ", e);
                return new MatrixCursor(projection == null ? COLUMNS : projection, 0);
            }
        }

        final String[] cols;

        if (projection == null) {
            cols = COLUMNS;
        } else {
            cols = projection;
        }

        String[] colsChanged = new String[cols.length];
        int i = 0;
        Object[] values = new Object[cols.length];
        int j = 0;

        // Only display name and size are filled and other requested columns are dropped, so a
        // projection of display name, mime type and size yields a two-column cursor.
        for (String col : cols) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                colsChanged[i++] = OpenableColumns.DISPLAY_NAME;
                values[j++] = entry.getEntryFileName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                colsChanged[i++] = OpenableColumns.SIZE;
                values[j++] = entry.length();
            }
        }

        // Trims both arrays to the number of columns actually filled; i and j always advance
        // together.
        colsChanged = copyOf(colsChanged, i);
        values = copyOf(values, j);

        final MatrixCursor cursor = new MatrixCursor(colsChanged, 1);
        cursor.addRow(values);
        return cursor;
    }
}
