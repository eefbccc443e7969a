/*
 * Preferences page that creates the buy-proof fragment and titles it with the wallet string.
 */
package io.prover.common.v1.prefs.buysend;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import io.prover.common.prefs.IPreferencesPage;
import io.prover.common.v1.R;

public class BuyProofPage implements IPreferencesPage {
    @Override
    public Fragment makeFragment() {
        return new BuyProofFragment();
    }

    @Override
    public String getPageTitle(Resources res) {
        return res.getString(R.string.wallet);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The page has no state, so nothing is written and createFromParcel simply builds a fresh
     * instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Required by Parcelable for rebuilding pages and arrays of pages from a parcel.
     */
    public static final Parcelable.Creator<BuyProofPage> CREATOR = new Parcelable.Creator<BuyProofPage>() {
        @Override
        public BuyProofPage createFromParcel(Parcel in) {
            return new BuyProofPage();
        }

        @Override
        public BuyProofPage[] newArray(int size) {
            return new BuyProofPage[size];
        }
    };
}
