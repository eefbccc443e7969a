/*
 * Configures the shared splash and sign-in flow with this app's subtitle art and MainActivity as
 * the screen to open next.
 */
package io.prover.clapperboard;

import io.prover.common.v1.auth.AuthActivityPreferences;

/**
 * The launcher: the splash, then sign-in or the main screen.
 */
public class SplashActivity extends io.prover.common.v1.auth.SplashActivity {
    @Override
    protected AuthActivityPreferences getPreferences() {
        return new AuthActivityPreferences(R.drawable.clapperboard_subtitle, MainActivity.class);
    }
}
