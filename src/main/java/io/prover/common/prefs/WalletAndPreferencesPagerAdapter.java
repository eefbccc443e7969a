/*
 * Backs a fragment pager with a fixed array of preference pages. The page count is the array
 * length, and each position's fragment and tab title come from the page at that index. Titles are
 * resolved through the resources of the context given at construction.
 */
package io.prover.common.prefs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Adapter for the pager of wallet and preferences pages
 */
class WalletAndPreferencesPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    /**
     * Indexed directly by pager position, so every position must be below its length.
     */
    private final IPreferencesPage[] pages;

    WalletAndPreferencesPagerAdapter(final Context c,
                                     final FragmentManager fm,
                                     final IPreferencesPage[] pages) {
        super(fm);
        this.context = c;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    @NonNull
    public Fragment getItem(final int position) {
        return pages[position].makeFragment();
    }

    @Override
    @NonNull
    public CharSequence getPageTitle(final int position) {
        return pages[position].getPageTitle(context.getResources());
    }
}
