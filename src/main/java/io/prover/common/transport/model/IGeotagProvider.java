/*
 * Contract for a source of GeoTag updates exposed as LiveData, with permission checks and a
 * refresh call.
 */
package io.prover.common.transport.model;

import androidx.lifecycle.LiveData;

public interface IGeotagProvider {
    boolean hasPermissions();
    void ensurePermissions(Runnable onSuccess);
    void refresh();

    LiveData<GeoTag> getLiveData();
}
