/*
 * Hosts the splash screen and routes each page it is asked to show. Splash pages go to the
 * AuthPageController inside R.id.content, and ShowMainPage hands off to the preferences. Every
 * other page finishes this activity and starts AuthActivity in a cleared task with the preferences
 * attached. Subclasses supply those preferences through getPreferences.
 */
package io.prover.common.v1.auth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.prover.common.v1.R;

@SuppressLint("Registered")
public abstract class SplashActivity extends AppCompatActivity implements AuthFragmentInteractionListener {

    private final AuthActivityPreferences preferences;
    final AuthPageController pageController;

    public SplashActivity() {
        // getPreferences runs inside this constructor, before any subclass field initializers, so
        // an override must not depend on its own instance fields.
        preferences = getPreferences();
        pageController = new AuthPageController(this, R.id.content, preferences.subtitleDrawableId);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        AuthPage page = new AuthPage(AuthPageType.Splash, preferences.subtitleDrawableId);
        showPage(page);
    }

    @Override
    public void showPage(AuthPage page) {
        if (page == null) {
            // A null page stands for the controller's default page, which is then routed like any
            // other page.
            page = pageController.getDefaultPage();
            showPage(page);
            return;
        }

        switch (page.type) {
            case ShowMainPage:
                preferences.showMainPage(this);
                break;

            case Splash:
                pageController.showPage(page);
                break;

            default:
                finish();
                Intent intent = new Intent(this, AuthActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("authPrefs", preferences);
                startActivity(intent);

                break;
        }
    }

    protected abstract AuthActivityPreferences getPreferences();

    @Override
    public void closeFragment() {

    }
}
