/*
 * Content provider that serves app documents by URI, either as they are or as a zip archive built
 * while it is read. The static helpers wrap a document and a zip flag in a ProviderZipableFile and
 * turn it into a URI under the package name plus SUFFIX as authority. openFile and query turn such
 * a URI back into that object through the authority's path strategy. When zipping, openFile
 * returns a pipe fed by ZipTransferHelper, and query reports no size, since the archive length is
 * not known in advance.
 */
package io.prover.common.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import io.prover.common.writeable.IReadableDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ZipableFileProvider extends FileProvider {
    private static final String TAG = ZipableFileProvider.class.getSimpleName();

    public static final String SUFFIX = ".provider";
    private static final String KEY_URI = "MediaStoreUri";

    /**
     * The zipped form appends .zip to the whole absolute path, so /x/a.mp4 becomes /x/a.mp4.zip.
     */
    public static Uri getUriForFile(Context context, String authority, File file, boolean zipIt) {
        if (zipIt) {
            return getUriForFile(context, authority, new File(file.getAbsoluteFile() + ".zip"));
        } else {
            return getUriForFile(context, authority, file);
        }
    }

    /**
     * An unzipped document that has a MediaStore URI is shared through that URI; zipped requests
     * always go through this provider, whose openFile builds the archive.
     */
    public static Uri getUriOrMediastoreUri(Context context, IReadableDocument document, boolean zipIt) {
        if (!zipIt && document.getMediaStoreUri() != null) {
            return document.getMediaStoreUri();
        }
        String authority = context.getPackageName() + SUFFIX;
        ProviderZipableFile zipableFile = new ProviderZipableFile(document, zipIt);
        return zipableFile.toUri(context, authority);
    }

    public static Uri getUri(Context context, IReadableDocument document, boolean zipIt) {
        String authority = context.getPackageName() + SUFFIX;
        ProviderZipableFile zipableFile = new ProviderZipableFile(document, zipIt);
        return zipableFile.toUri(context, authority);
    }

    /**
     * Cuts at the first dot, not the last, so "clip.v2.mp4" becomes "clip"; a name with no dot is
     * returned whole.
     */
    private static String removeExt(String name) {
        int i = name.indexOf('.');
        if (i < 0)
            return name;
        return name.substring(0, i);
    }

    /**
     * Zipped names replace every extension with .zip ("clip.mp4" gives "clip.zip"), unlike
     * getUriForFile, which appends .zip to the full name.
     */
    public static String getExportFileName(File file, boolean zipIt) {
        if (zipIt) {
            return removeExt(file.getName()) + ".zip";
        } else {
            return file.getName();
        }
    }

    /**
     * Looks up the path strategy for the URI's authority and hands it, with the URI, to
     * ProviderZipableFile, which supplies the document and zip flag used by openFile and query.
     */
    public static ProviderZipableFile parseFile(Uri uri, Context context) throws FileNotFoundException {
        PathStrategy pathStrategy = getPathStrategy(context, uri.getAuthority());
        return new ProviderZipableFile(context, uri, pathStrategy);
    }

    public static IReadableDocument parseDocument(Uri uri, Context context) throws IOException {
        return parseFile(uri, context).getDocument();
    }

    /**
     * getContext can return null, and that case is reported as a missing file so that callers
     * handle a single exception type.
     */
    public ProviderZipableFile parseFile(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("Context is null");
        }

        return parseFile(uri, context);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("Context is null");
        }


        final ProviderZipableFile zipableFile = parseFile(uri);

        // If building the zip pipe throws, the error is only logged and the call falls through to
        // serve the unzipped document.
        if (zipableFile.isZipIt()) {
            try {
                return ZipTransferHelper.startZippedPipe(zipableFile.getDocument(), context);
            } catch (IOException e) {
                Log.e(TAG, "openFile: ", e);
            }
        }

        // mode is used only on this path; the zipped pipe does not receive it.
        return zipableFile.getDocument().openParcelFileDescriptor(context, mode);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        ProviderZipableFile zipableFile;
        // A URI that cannot be parsed yields an empty cursor with the requested or default columns
        // rather than an exception.
        try {
            zipableFile = parseFile(uri);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "can't open file: " + uri, new FileNotFoundException());
            return new MatrixCursor(projection == null ? COLUMNS : projection, 0);
        }

        // Fill in the requested columns of the single row
        final String[] columns;
        final Object[] values;
        int i = 0;
        if (projection == null) {
            projection = COLUMNS;
        }

        // Both arrays are sized for every requested column, but only DISPLAY_NAME and SIZE are
        // filled, and i counts them, so unknown columns are dropped; for example, [_display_name,
        // foo, _size] gives i = 2.
        columns = new String[projection.length];
        values = new Object[columns.length];
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                columns[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = zipableFile.getFileName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                columns[i] = OpenableColumns.SIZE;
                // The zip is built as it is read, so its size is unknown (null).
                values[i++] = zipableFile.isZipIt() ? null : zipableFile.document.length(getContext());
            }
        }

        // Build out the final result.
        final String[] outputColumns = copyOf(columns, i);
        // Trims both arrays to the i recognised entries, so the single row added below lines up
        // with outputColumns.
        final Object[] outputValues = copyOf(values, i);
        final MatrixCursor cursor = new MatrixCursor(outputColumns, 1);
        cursor.addRow(outputValues);
        return cursor;
    }
}
