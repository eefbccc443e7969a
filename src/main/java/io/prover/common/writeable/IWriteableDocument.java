/*
 * Extends a readable document with deletion, renaming, writing and closing. Its factories repeat
 * those of IReadableDocument because static interface methods are not inherited. They return the
 * same builder results, here typed as writable.
 */
package io.prover.common.writeable;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public interface IWriteableDocument extends Parcelable, IReadableDocument {
    /**
     * The path is wrapped in a File and then handled exactly as in ofFile.
     */
    public static IWriteableDocument ofPath(String fullPath, Context context, FileType fileType) throws FileNotFoundException {
        return ofFile( new File(fullPath), context, fileType);
    }

    static IWriteableDocument ofFile(final File fullFile, final Context context, FileType forMediaType) throws FileNotFoundException {
        WriteableDocumentBuilder builder = new WriteableDocumentBuilder(context, forMediaType);
        builder.setFullFile( fullFile);
        return builder.build(false);
    }

    static IWriteableDocument ofMediaStoreUri(final Uri mediaStoreUri, final Context context, FileType forMediaType) throws FileNotFoundException {
        WriteableDocumentBuilder builder = new WriteableDocumentBuilder(context, forMediaType);
        return builder.buildFromUri( mediaStoreUri);
    }

    void delete(Context context);

    IWriteableDocument renameTo(WriteableDocumentBuilder writeableDocumentBuilder);

    OutputStream openForWrite(Context activity) throws IOException;

    void close(Context context);

    FileDescriptor getFileDescriptor(Context context, String mode) throws FileNotFoundException;
}
