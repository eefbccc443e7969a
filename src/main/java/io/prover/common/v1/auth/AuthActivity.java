/*
 * Hosts the sign-in pages. onCreate reads the page and preferences from the intent and builds an
 * AuthPageController for the content container. showPage then hands a page to the controller,
 * opens a separate activity, or leaves through the preferences. Fragments call back through
 * AuthFragmentInteractionListener to change page or go back.
 */
package io.prover.common.v1.auth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.prover.common.v1.R;

/**
 * The sign-in screens. It shows the intent's "page", or else the default page, and goes on to the
 * main activity that its "authPrefs" name; without one it closes once signed in.
 */
public class AuthActivity extends AppCompatActivity implements AuthFragmentInteractionListener {

    private AuthActivityPreferences preferences;
    private AuthPageController pageController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        AuthPage page = getIntent().getParcelableExtra("page");
        preferences = getIntent().getParcelableExtra("authPrefs");
        if (preferences == null) {
            // Without passed preferences, the subtitle comes from the requested page, or is 0 when
            // there is no page, and no main activity is set.
            preferences = new AuthActivityPreferences(page == null ? 0 : page.subtitleDrawableId, null);
        }
        pageController = new AuthPageController(this, R.id.content, preferences.subtitleDrawableId);

        // After a recreation the fragment manager brings back the fragments already shown, so the
        // page is set up only on the first creation.
        if (savedInstanceState == null) {
            showPage(page);
        }
    }

    @Override
    public void showPage(AuthPage page) {
        if (page == null) {
            page = pageController.getDefaultPage();
        }

        switch (page.type) {
            case ShowMainPage:
                // With no mainActivityClass the activity just finishes.
                preferences.showMainPage(this);
                break;

            case ForgotPassword:
                // The other activity opens on top, so this one stays beneath it.
                startActivity(page.intent(this));
                break;

            default:
                pageController.showPage(page);
                break;
        }
    }

    /**
     * Goes back a page; with none to go back to, on to the default page.
     */
    @Override
    public void closeFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            showPage(null);
        }
    }
}
