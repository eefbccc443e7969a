package io.prover.common.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import io.prover.common.writeable.FileType;
import io.prover.common.writeable.IReadableDocument;

import java.io.FileNotFoundException;

/**
 * High-level binding between {@link IReadableDocument} and {@link android.net.Uri} (authority, path-...)
 */
public class ProviderFile {

    private static final String KEY_URI = "MediaStoreUri";
    private static final String KEY_FILE_TYPE = "type";

    final IReadableDocument document;

    public ProviderFile(final IReadableDocument document) {
        this.document = document;
    }

    public ProviderFile(final Context context, final Uri uri,
                        final FileProvider.PathStrategy provider) throws FileNotFoundException {
        // Every URI must carry the "type" parameter. Enum.valueOf throws if it is missing or names
        // no FileType.
        final FileType fileType = FileType.valueOf(uri.getQueryParameter(KEY_FILE_TYPE));
        final IReadableDocument document;
        final String uriString;
        // On Android Q and later, a MediaStoreUri parameter selects the media store document. In
        // every other case, or if that lookup returns null, the file is resolved through the path
        // strategy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ((uriString = uri.getQueryParameter(KEY_URI)) != null)) {
            document = IReadableDocument.ofMediaStoreUri(Uri.parse(uriString), context, fileType);
        } else
            document = null;

        this.document = document != null ? document : IReadableDocument.ofFile(provider.getFileForUri(uri), context, fileType);
    }

    /**
     * Mirrors the parsing constructor. On Q and later, a document with a media store URI becomes a
     * content URI with path "media" plus the MediaStoreUri and type parameters. Otherwise a
     * FileProvider URI for the file is returned, with the type parameter too.
     */
    public Uri toUri(final Context context, String authority) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (document.getMediaStoreUri() != null)) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(authority)
                    .appendPath("media")
                    .appendQueryParameter(KEY_URI, document.getMediaStoreUri().toString())
                    .appendQueryParameter(KEY_FILE_TYPE, document.getFileType().name())
                    .build();
        }

        // A document with neither a media store URI nor a file cannot be addressed.
        if (document.getFile() == null) {
            throw new IllegalArgumentException("document has mediaStoreUri == null AND file == null");
        }
        return FileProvider.getUriForFile(context,
                authority,
                document.getFile()).buildUpon()
                .appendQueryParameter(KEY_FILE_TYPE, document.getFileType().name())
                .build();
    }

    public IReadableDocument getDocument() {
        return document;
    }
}
