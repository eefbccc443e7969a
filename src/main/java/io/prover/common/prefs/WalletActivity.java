/*
 * Builds the wallet screen from the activity_wallet layout: a ViewPager whose adapter gets the
 * pages from the intent, and a balance header whose holder the subclass supplies through
 * createBalanceHolder. The holder then follows the activity's resume and pause.
 */
package io.prover.common.prefs;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import io.prover.common.R;

/**
 * The wallet screen: the balance header over a pager of the pages given in EXTRA_PAGES, each an
 * IPreferencesPage, under their titles.
 */
public abstract class WalletActivity extends AppCompatActivity {
    /**
     * MainActivity passes an IPreferencesPage array under this key.
     */
    public static final String EXTRA_PAGES = "pages";

    private BalanceHolder balanceHolder;

    protected abstract BalanceHolder createBalanceHolder(FrameLayout container, ImageView reloadButton);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        // The extra comes back as Parcelable[], so each element is cast on its own; a missing
        // extra leaves the pager empty.
        Parcelable[] given = getIntent().getParcelableArrayExtra(EXTRA_PAGES);
        IPreferencesPage[] pages = new IPreferencesPage[given == null ? 0 : given.length];
        for (int i = 0; i < pages.length; i++) pages[i] = (IPreferencesPage) given[i];
        ViewPager pager = findViewById(R.id.vpPager);
        pager.setAdapter(new WalletAndPreferencesPagerAdapter(this, getSupportFragmentManager(), pages));

        // Made in onCreate, which always runs before the onResume and onPause that use the holder.
        balanceHolder = createBalanceHolder(findViewById(R.id.balanceContainer), findViewById(R.id.reloadBalance));
    }

    @Override
    protected void onResume() {
        super.onResume();
        balanceHolder.onActivityResume();
    }

    @Override
    protected void onPause() {
        balanceHolder.onActivityPause();
        super.onPause();
    }
}
