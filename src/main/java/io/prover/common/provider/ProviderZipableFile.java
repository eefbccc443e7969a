/*
 * Extends the document URI binding with a flag saying whether the document should be served
 * zipped. The flag is written as the zip query parameter with value 1 or 0 and read back by the
 * parsing constructor; it also switches the reported file name to a .zip name.
 */
package io.prover.common.provider;

import android.content.Context;
import android.net.Uri;

import io.prover.common.writeable.IReadableDocument;

import java.io.FileNotFoundException;

public class ProviderZipableFile extends ProviderFile {
    private final boolean zipIt;

    public ProviderZipableFile(final IReadableDocument document, final boolean zipIt) {
        super(document);
        this.zipIt = zipIt;
    }

    private static final String KEY_ZIP_IT = "zip";

    public ProviderZipableFile(final Context context, final Uri uri,
                               final FileProvider.PathStrategy provider) throws FileNotFoundException {
        super(context, uri, provider);
        // Only the exact string 1 sets the flag; 0, any other value or a missing parameter leaves
        // it false.
        this.zipIt = "1".equals(uri.getQueryParameter(KEY_ZIP_IT));
    }


    private static String removeExt(String fileName) {
        final int extStart;
        if ((extStart=fileName.indexOf('.')) < 0) {
            return fileName;
        }
        return fileName.substring(0, extStart);
    }

    public Uri toUri(final Context context, String authority) {
        return super.toUri(context, authority).buildUpon().appendQueryParameter(KEY_ZIP_IT,
                zipIt ? "1" : "0").build();
    }

    public boolean isZipIt() {
        return zipIt;
    }

    String getFileName() {
        // Everything from the first dot is dropped, so report.tar.gz becomes report.zip.
        if (zipIt)
            return removeExt(document.getName()) + ".zip";

        return document.getName();
    }

}
