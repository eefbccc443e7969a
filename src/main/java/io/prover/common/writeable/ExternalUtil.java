/*
 * Hands a document to other apps through view or send intents. A process-wide instance is
 * installed with setINSTANCE. Subclasses decide how a document becomes a Uri and how an intent is
 * launched. Both open and share route through those two methods after granting read access to the
 * Uri.
 */
package io.prover.common.writeable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

public abstract class ExternalUtil {

    /**
     * Volatile so that any thread sees the latest instance set under the class lock.
     */
    public static volatile ExternalUtil INSTANCE;

    public static void setINSTANCE(ExternalUtil INSTANCE) {
        synchronized( ExternalUtil.class) {
            ExternalUtil.INSTANCE = INSTANCE;
        }
    }

    public void open(final Context context, final IReadableDocument file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        Uri uri = getUriForFile(context, file);

        // Normalizing lowercases the scheme and MIME type; a document without one gets the type
        // its content or extension gives.
        intent.setDataAndTypeAndNormalize( uri, resolveMime(context, file, uri) );

        // Grants the receiving app temporary read access to this Uri.
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
        safeLaunchIntent(context, intent);
    }

    private String resolveMime(
            Context context,
            IReadableDocument file,
            Uri uri ) {

        String type = file.getMimeType();
        if (type != null) {
            return type;
        }

        // From Android Q on, the resolver is asked about the document's media store Uri when it
        // has one, not the Uri built for the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && file.getMediaStoreUri() != null) {
            uri = file.getMediaStoreUri();
        }

        type = context.getContentResolver().getType(uri);
        // The resolver may return no type or a generic binary type; fall back to the extension
        if (type == null || "application/octet-stream".equals( type)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null || "application/octet-stream".equals( type)) {
                type = "*/*";
            }
        }
        return type;
    }

    public abstract Uri getUriForFile(Context context, IReadableDocument file);


    public void share(final Context context, final IReadableDocument doc) {
        Intent share = new Intent();
        share.setAction( Intent.ACTION_SEND);

        Uri uri = getUriForFile(context, doc);
        // Unlike open, this uses the document's own type with no fallback, so it may be null.
        share.setDataAndType(uri, doc.getMimeType());
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);

        safeLaunchIntent(context, share);
    }

    public abstract boolean safeLaunchIntent(Context context, Intent share);
}
