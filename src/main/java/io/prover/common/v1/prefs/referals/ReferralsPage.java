/*
 * Describes the referrals page for the preferences pager. It gives a fresh ReferralsFragment and
 * its title from resources. It carries no fields, so the Parcelable part writes nothing and
 * reading it back just makes a new instance.
 */
package io.prover.common.v1.prefs.referals;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import io.prover.common.prefs.IPreferencesPage;
import io.prover.common.v1.R;

/**
 * The referrals page of the wallet screen; it holds no state.
 */
public class ReferralsPage implements IPreferencesPage {
    @Override
    public Fragment makeFragment() {
        return new ReferralsFragment();
    }

    @Override
    public String getPageTitle(Resources res) {
        return res.getString(R.string.referrals);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Since writeToParcel writes nothing, createFromParcel reads nothing and returns a new page.
     */
    public static final Parcelable.Creator<ReferralsPage> CREATOR = new Parcelable.Creator<ReferralsPage>() {
        @Override
        public ReferralsPage createFromParcel(Parcel in) {
            return new ReferralsPage();
        }

        @Override
        public ReferralsPage[] newArray(int size) {
            return new ReferralsPage[size];
        }
    };
}
