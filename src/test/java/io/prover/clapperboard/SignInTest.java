package io.prover.clapperboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import io.prover.AppHost;
import io.prover.StandIn;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.R;
import io.prover.common.v1.auth.AuthActivity;
import io.prover.common.v1.auth.AuthPage;
import io.prover.common.v1.auth.AuthPageType;
import io.prover.common.v1.transport.auth.AuthManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        StandIn.get();
    }

    private void tutorialSeen() {
        // The same key the tutorial test reads back, so tests that set it start at the login page.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tutorialShown", true).apply();
    }

    /** An account on the stand-in, signed in on this device through the app, with a PIN or without. */
    private String account(int[] pin) {
        String email = "pin." + System.nanoTime() + "@example.com";
        // Each StandIn.auth waits until its call succeeds, so the PIN is created on a signed-in
        // account.
        StandIn.auth(l -> AuthManager.getInstance(context).register(email, "password1", l));
        if (pin != null) {
            StandIn.auth(l -> AuthManager.getInstance(context).createPin(pin, l));
        }
        // Only the session goes; stored data stays, so the login page shows this email, as the
        // wrong-password test checks.
        SessionManager.INSTANCE.setSession(null);
        return email;
    }

    private void pin(int... digits) {
        // Indexed by digit, so ids[d] is the button for d; a digit outside 0 to 9 throws.
        int[] ids = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (int digit : digits) host.click(ids[digit]);
    }

    private void launchToPage(String shown) {
        host.launch(SplashActivity.class);
        host.until(() -> host.shows(shown));
    }

    @Test
    public void aFreshInstallShowsTheSplashThenTheTutorial() {
        host.launch(SplashActivity.class);
        // The splash must be on top right after launch, before any wait.
        assertTrue(host.top() instanceof SplashActivity);
        assertTrue(host.view(R.id.logoSubtitle).isShown());

        host.until(() -> host.top() instanceof AuthActivity);
        // The screen is the failure message, so a failing check prints what was shown.
        assertTrue(host.screen(), host.shows("Type a message and order a QR code"));
    }

    @Test
    public void leavingTheTutorialRecordsItAndGoesOnToLogin() {
        // Screens print a view as its id in brackets and then its text; three taps on Next leave
        // the tutorial.
        launchToPage("[helpNext] Next");
        host.click(R.id.helpNext);
        host.click(R.id.helpNext);
        host.click(R.id.helpNext);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tutorialShown", false));
        assertTrue(host.screen(), host.shows("[primaryButton] Log in"));
    }

    @Test
    public void registerRefusesABadEmailAndAShortPassword() throws Exception {
        tutorialSeen();
        launchToPage("[secondaryButton] Register");
        host.click(R.id.secondaryButton);
        host.type(R.id.loginInputLayout, "not-an-email");
        host.type(R.id.passwordInputLayout, "short");
        // With a password too short the primary button stays disabled, so the form can't be sent.
        assertFalse(host.view(R.id.primaryButton).isEnabled());

        host.type(R.id.passwordInputLayout, "password1");
        // The password is now long enough, so the button works and the bad email is what gets
        // refused.
        host.click(R.id.primaryButton);
        assertTrue(host.screen(), host.shows("This is not a valid email"));

        host.type(R.id.loginInputLayout, "new." + System.nanoTime() + "@example.com");
        // Real time between the two taps of the same button, as the throttle measures it.
        Thread.sleep(ThrottleClick.DEFAULT_TIMEOUT);
        host.click(R.id.primaryButton);
        host.until(() -> host.shows("Create a PIN code"));
        // Registering signs the device in before the PIN page appears.
        assertTrue(AuthManager.getInstance(context).isAuthorized());
    }

    @Test
    public void aWrongPasswordShowsTheErrorWithForgotPassword() {
        String email = account(null);
        tutorialSeen();
        launchToPage("[primaryButton] Log in");
        // The account's stored email is shown on the login page.
        assertTrue(host.screen(), host.shows(email));

        host.type(R.id.passwordInputLayout, "wrong-password");
        host.click(R.id.primaryButton);
        host.until(() -> host.shows("Wrong login or password."));
        assertTrue(host.screen(), host.shows("Forgot password?"));
        // A failed login leaves the device signed out.
        assertFalse(AuthManager.getInstance(context).isAuthorized());
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        tutorialSeen();
        launchToPage("[forgotPassword]");
        host.click(R.id.forgotPassword);

        // The first intent handed to another app, as the host records it.
        Intent view = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/reset-password"));
    }

    /** Logs in with the form to the page that creates a PIN. */
    private void logInToCreatePin() {
        tutorialSeen();
        launchToPage("[primaryButton] Log in");
        host.type(R.id.loginInputLayout, account(null));
        host.type(R.id.passwordInputLayout, "password1");
        host.click(R.id.primaryButton);
        host.until(() -> host.shows("[forgotPin] Skip"));
    }

    @Test
    public void aCreatedPinLeadsToTheMainScreen() {
        logInToCreatePin();
        pin(2, 4, 6, 8);
        host.until(() -> host.top() instanceof MainActivity);
        assertTrue(AuthManager.getInstance(context).hasPinCode());
    }

    @Test
    public void skippingThePinLeadsToTheMainScreenWithoutOne() {
        logInToCreatePin();
        host.click(R.id.forgotPin);
        host.until(() -> host.top() instanceof MainActivity);
        assertFalse(AuthManager.getInstance(context).hasPinCode());
    }

    @Test
    public void aLaterStartAsksForThePin() {
        account(new int[]{1, 3, 5, 7});
        tutorialSeen();
        launchToPage("Enter your PIN code");

        // The digits in reverse order are refused; the right PIN after the error still gets in.
        pin(7, 5, 3, 1);
        host.until(() -> host.shows("Wrong login or password."));
        pin(1, 3, 5, 7);
        host.until(() -> host.top() instanceof MainActivity);
        assertTrue(AuthManager.getInstance(context).isAuthorized());
    }

    @Test
    public void forgotPinGoesToLogin() {
        account(new int[]{1, 3, 5, 7});
        tutorialSeen();
        launchToPage("[forgotPin] Forgot PIN?");

        host.click(R.id.forgotPin);
        assertTrue(host.screen(), host.shows("[primaryButton] Log in"));
    }

    @Test
    public void changePinAsksForThePasswordThenANewPin() {
        String email = account(new int[]{1, 3, 5, 7});
        // The change-PIN page is opened directly with the intent AuthPage builds.
        AuthPage page = new AuthPage(AuthPageType.AuthForChangePin, R.drawable.clapperboard_subtitle);
        host.start(page.intent(context, AuthActivity.class));
        assertTrue(host.screen(), host.shows(email));

        host.type(R.id.passwordInputLayout, "password1");
        host.click(R.id.primaryButton);
        host.until(() -> host.shows("Create a PIN code"));
        pin(8, 6, 4, 2);
        // After the new PIN the page finishes, leaving no activity on top.
        host.until(() -> host.top() == null);

        SessionManager.INSTANCE.setSession(null);
        StandIn.auth(l -> AuthManager.getInstance(context).authPin(new int[]{8, 6, 4, 2}, l));
    }
}
