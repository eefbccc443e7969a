/*
 * The ExternalUtil that ProverApplication installs when none is set.
 */
package io.prover.common.provider;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.prover.common.writeable.ExternalUtil;
import io.prover.common.writeable.IReadableDocument;

/**
 * Opens and shares documents through ZipableFileProvider, as they are.
 */
public class ProviderExternalUtil extends ExternalUtil {
    @Override
    public Uri getUriForFile(Context context, IReadableDocument file) {
        return ZipableFileProvider.getUriOrMediastoreUri(context, file, false);
    }

    @Override
    public boolean safeLaunchIntent(Context context, Intent intent) {
        // startActivity from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returns false, after logging, when no installed app can handle the intent.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("io.prover.", "safeLaunchIntent: ", e);
            return false;
        }
    }
}
