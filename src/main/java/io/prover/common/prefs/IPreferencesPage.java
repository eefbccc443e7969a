/*
 * Describes one parcelable pager page that supplies its title from resources and creates its own
 * fragment on demand.
 */
package io.prover.common.prefs;

import android.content.res.Resources;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Interface for UI preferences page
 */
public interface IPreferencesPage extends Parcelable {
    @NonNull
    String getPageTitle(Resources r);
    @NonNull
    Fragment makeFragment();
}
