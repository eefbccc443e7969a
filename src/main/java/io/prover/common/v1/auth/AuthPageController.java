/*
 * Chooses the first authentication page and decides how moving between auth pages affects the
 * fragment back stack. Every page it creates carries the subtitle drawable id given at
 * construction.
 */
package io.prover.common.v1.auth;

import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import io.prover.common.pages.base.PageController;
import io.prover.common.v1.transport.auth.AuthManager;

public class AuthPageController extends PageController<AuthPageType, AuthPage> {
    private final int subtitleDrawableId;

    AuthPageController(AppCompatActivity activity, int containerId, int subtitleDrawableId) {
        super(activity, containerId);

        this.subtitleDrawableId = subtitleDrawableId;
    }

    @Override
    public AuthPage getDefaultPage() {
        // Order of precedence: the tutorial when the tutorialShown preference key is absent, then
        // the main page if already authorized, else PIN login when a PIN exists, otherwise
        // password login.
        if (!PreferenceManager.getDefaultSharedPreferences(activity).contains("tutorialShown"))
            return new AuthPage(AuthPageType.Help, subtitleDrawableId);

        if (AuthManager.getInstance(activity).isAuthorized())
            return new AuthPage(AuthPageType.ShowMainPage, subtitleDrawableId);

        return new AuthPage(
                AuthManager.getInstance(activity).hasPinCode() ? AuthPageType.PinLogin : AuthPageType.Login,
                subtitleDrawableId);
    }

    @Override
    protected boolean shouldClearBackstack(AuthPage current, AuthPage nextPage) {
        // Switching between Register and Login clears the back stack; for example Login to
        // Register clears it, while Help to Login does not.
        switch (nextPage.type) {
            case Register:
            case Login:
                if (current == null)
                    return false;

                switch (current.type) {
                    case Register:
                    case Login:
                        return true;
                }
                break;
        }

        return false;
    }

    @Override
    protected boolean shouldAddToBackstack(AuthPage current, AuthPage nextPage) {
        // A page opened with no current page is never added to the back stack.
        if (current == null)
            return false;

        switch (nextPage.type) {
            case Register:
            case Login:
            case AuthForChangePin:
                switch (current.type) {
                    case Register:
                    case Login:
                    case PinLogin:
                    case AuthForChangePin:
                    case Help:
                        return true;
                }
                break;

            // CreatePinCode and Help are stacked from any current page, other targets only when
            // coming from the auth types listed above.
            case CreatePinCode:
            case Help:
                return true;
        }
        return false;
    }
}
