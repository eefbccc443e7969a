/*
 * Extends the document URI binding with the name of one entry inside a zip archive, carried as the
 * ename query parameter. toUri appends it after the base URI is built, and the parsing constructor
 * reads it back from the same parameter.
 */
package io.prover.common.provider;

import android.content.Context;
import android.net.Uri;

import io.prover.common.writeable.IReadableDocument;

import java.io.FileNotFoundException;

public class ProviderZipFile extends ProviderFile {
    public ProviderZipFile(final IReadableDocument document, final String zipEntryName) {
        super(document);
        this.zipEntryName = zipEntryName;
    }

    private static final String KEY_ENTRY_NAME = "ename";
    final String zipEntryName;

    public ProviderZipFile(final Context context, final Uri uri,
                           final FileProvider.PathStrategy strategy) throws FileNotFoundException {
        super(context, uri, strategy);
        // Null when the URI has no ename parameter.
        this.zipEntryName = uri.getQueryParameter(KEY_ENTRY_NAME);
    }

    public Uri toUri(final Context context, final String authority) {
        return super.toUri(context, authority).buildUpon().appendQueryParameter(KEY_ENTRY_NAME, zipEntryName).build();
    }

    public String getZipEntryName() {
        return zipEntryName;
    }
}
