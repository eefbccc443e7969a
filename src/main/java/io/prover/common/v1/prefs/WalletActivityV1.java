/*
 * Supplies WalletActivity's screen with a BalanceHolderV1, which gets the balance container, the
 * reload button and this activity.
 */
package io.prover.common.v1.prefs;

import android.widget.FrameLayout;
import android.widget.ImageView;

import io.prover.common.prefs.BalanceHolder;
import io.prover.common.prefs.WalletActivity;

/**
 * The wallet screen with the balance in every currency.
 */
public class WalletActivityV1 extends WalletActivity {
    @Override
    protected BalanceHolder createBalanceHolder(FrameLayout container, ImageView reloadButton) {
        return new BalanceHolderV1(container, reloadButton, this);
    }
}
