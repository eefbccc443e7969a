/*
 * Before each test, builds A's referral tree on the server through ProverTransport: B and C
 * register under A's code and D under B's, and each of them orders once. openAsA() then signs in
 * as A and opens WalletActivityV1 with only a ReferralsPage. Since each register leaves the new
 * account signed in, signInAsA must run before the page or any order meant as A's. The tests cover
 * logout, copying and sharing A's code, setting a referrer with the server's refusals, expanding
 * and collapsing the tree, earnings and qualification, and bonus history paging. The helpers wait
 * for the list's animations and pending updates before scrolling or reading a row.
 */
package io.prover.common.v1.prefs.referals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.textfield.TextInputLayout;

import io.prover.AppHost;
import io.prover.Robo;
import io.prover.StandIn;
import io.prover.clapperboard.SplashActivity;
import io.prover.common.prefs.IPreferencesPage;
import io.prover.common.prefs.WalletActivity;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.R;
import io.prover.common.v1.prefs.WalletActivityV1;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IOfferResult;
import io.prover.common.v1.transport.model.IReferralUser;

import java.util.regex.Pattern;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The referrals page of a user A with referrals B and C, and D under B; B and C have each
 * ordered, so A earns a bonus on each. Tall screens show the whole tree at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralsPageTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final AppHost host = new AppHost();
    private ProverTransport transport;
    private String emailA;
    private String codeA;
    private String codeB;

    @Before
    public void setUp() throws Exception {
        StandIn.get();
        transport = ProverTransport.getInstance(context);
        // Only A's email is kept, for signing back in as A later.
        emailA = StandIn.register(transport);
        // Read while A is still signed in, before the newReferral calls register other accounts.
        codeA = ownCode();
        // B under A, C under A, then D under B; C's code is never needed.
        codeB = newReferral(codeA);
        newReferral(codeA);
        newReferral(codeB);
    }

    private String ownCode() {
        IReferralUser me = StandIn.call(l -> transport.getReferralUser(true, null, null, l));
        return me.getCode();
    }

    /** Orders a QR code as the signed-in user, which pays the user's referrer a bonus. */
    private void order() {
        IOffer offer = StandIn.call(l -> transport.getOffer(OrderType.QrCode, l));
        StandIn.<IOfferResult>call(l -> transport.orderQrCodeTransaction(offer, "paid", l));
    }

    /** A new account under the referrer code, which has ordered once; returns its code. */
    private String newReferral(String referrerCode) {
        StandIn.register(transport);
        StandIn.<String>call(l -> transport.setReferrer(referrerCode, null, l));
        // The order comes after setReferrer, so its bonus goes to the referrer just set.
        order();
        return ownCode();
    }

    private void openAsA() {
        signInAsA();
        Intent intent = new Intent(context, WalletActivityV1.class);
        intent.putExtra(WalletActivity.EXTRA_PAGES, new IPreferencesPage[]{new ReferralsPage()});
        host.start(intent);
        // The page counts as open once it shows A's code.
        host.until(() -> host.shows("[uidText] " + codeA));
    }

    private void signInAsA() {
        // The session is dropped first, so authorizing replaces whichever account registered last.
        SessionManager.INSTANCE.setSession(null);
        StandIn.auth(l -> AuthManager.getInstance(context).authorize(emailA, "password1", l));
    }

    private RecyclerView list() {
        return (RecyclerView) host.view(R.id.list);
    }

    /** Scrolls to the row once the list has settled, as a person does. */
    private void scrollTo(int position) {
        // Scrolling during an animation can leave the target unbound, so this waits before
        // scrolling and again until a holder exists at the position.
        host.until(() -> !list().getItemAnimator().isRunning());
        list().scrollToPosition(position);
        host.until(() -> list().findViewHolderForAdapterPosition(position) != null);
    }

    private void scrollToRow(int viewType) {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // Rows can arrive after the page opens, so the search repeats until a row of the view type
        // exists, then scrolls to the first one.
        host.until(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItemViewType(i) == viewType) {
                    scrollTo(i);
                    return true;
                }
            }
            return false;
        });
    }

    /** The referrer row as it is bound now, once the list's animations are done. */
    private View referrerRow() {
        AtomicReference<View> row = new AtomicReference<>();
        // The position is looked up each round because adapter updates move rows. It returns only
        // once a holder is bound with no animation or pending update, so the returned view is the
        // current one.
        host.until(() -> {
            int position = ((ReferralsRecyclerViewAdapter) list().getAdapter()).getItemPosition(ReferralsRecyclerViewAdapter.ViewType.REFERRER_ID);
            RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
            row.set(holder == null ? null : holder.itemView);
            return row.get() != null && !list().getItemAnimator().isRunning() && !list().hasPendingAdapterUpdates();
        });
        return row.get();
    }

    /** Enters a referrer in its field and applies it. */
    private void applyReferrer(String referrer) {
        EditText field = ((TextInputLayout) referrerRow().findViewById(R.id.referralIdInputLayout)).getEditText();
        // The field is focused only once it accepts focus, and the Apply button is awaited before
        // typing.
        host.until(field::isFocusableInTouchMode);
        field.requestFocus();
        host.until(() -> referrerRow().findViewById(R.id.buttonApply).isShown());
        // The row is fetched again after focusing, so the text and the click go to the view bound
        // now rather than an earlier one.
        View row = referrerRow();
        ((TextInputLayout) row.findViewById(R.id.referralIdInputLayout)).getEditText().setText(referrer);
        row.findViewById(R.id.buttonApply).performClick();
    }

    private int bonusRows() {
        int rows = 0;
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == ReferralsRecyclerViewAdapter.ViewType.BONUS_HISTORY_ITEM) rows++;
        }
        return rows;
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() {
        openAsA();
        host.click(R.id.logoutButton);

        assertNull(SessionManager.INSTANCE.getSession());
        assertFalse(AuthManager.getInstance(context).hasPinCode());
        host.until(() -> host.top() instanceof SplashActivity);
    }

    @Test
    public void theOwnCodeIsCopiedAndShared() {
        openAsA();
        host.click(R.id.copyButton);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(codeA, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        host.click(R.id.shareButton);
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(codeA));
    }

    @Test
    public void theReferrerIsSetByCodeAndTheServersRefusalsAreShown() {
        openAsA();
        // A cannot refer itself, and B's code would close a cycle because A is B's referrer. An
        // unknown code is refused too; each refusal must appear as text.
        for (String[] attempt : new String[][]{{codeA, "You can't be your own referrer."},
                {codeB, "This referrer would make a referral cycle."},
                {"NOSUCHCODE", "No user with this code or email."}}) {
            applyReferrer(attempt[0]);
            host.until(() -> host.shows(attempt[1]));
        }

        // Registering an outsider signs it in, so openAsA signs A back in before the outsider's
        // email is applied. Apply then hides, and the server's referrer for A must carry the
        // outsider's code.
        String outsider = StandIn.register(transport);
        String outsiderCode = ownCode();
        openAsA();
        applyReferrer(outsider);
        host.until(() -> !referrerRow().findViewById(R.id.buttonApply).isShown());
        IReferralUser referrer = StandIn.call(l -> transport.getReferrer(l));
        assertEquals(outsiderCode, referrer.getCode());
    }

    @Test
    @Config(qualifiers = "w411dp-h1500dp")
    public void theTreeExpandsAndCollapses() throws Exception {
        openAsA();
        scrollToRow(ReferralsRecyclerViewAdapter.ViewType.REFERRAL);
        host.until(() -> host.shows("[emailView] Your referrals"));
        assertTrue(host.screen(), host.shows("[counterView] 3"));

        host.click(R.id.collapseIcon);
        // Collapsing leaves a mark row with a single mark exactly twice on screen.
        host.until(() -> count("[marks] \u25CF\n") == 2);
        assertTrue(host.screen(), host.shows("[counterView] Expand all"));

        host.until(() -> !list().getItemAnimator().isRunning());
        host.click("Expand all");
        // a tap on the referral whose list is on its way asks for it no second time
        referralWithReferrals().performClick();
        host.until(() -> host.shows("[marks] \u25CF \u25CF"));

        // Sleeps through ThrottleClick.DEFAULT_TIMEOUT so the next tap does not land within that
        // timeout of the previous one.
        Thread.sleep(ThrottleClick.DEFAULT_TIMEOUT);
        host.until(() -> !list().getItemAnimator().isRunning());
        assertTrue(host.screen(), host.shows("[counterView] Collapse all"));
        host.click("Collapse all");
        host.until(() -> !host.shows("[marks]"));
    }

    /** The row of a referral who has referrals. */
    private View referralWithReferrals() {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            View marks = row.findViewById(R.id.marks);
            if (marks != null && marks.isShown() && row.findViewById(R.id.collapseIcon).isShown()) return row;
        }
        throw new AssertionError(host.screen());
    }

    private int count(String text) {
        // The -1 limit keeps trailing empty strings, so a match at the very end still counts. For
        // example "x a x" split on "x" gives three pieces, which counts two matches.
        return host.screen().split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    @Config(qualifiers = "w411dp-h1500dp")
    public void qualificationAndEarningsFollowTheReferralsPurchases() {
        signInAsA();
        // A orders as well, before the page opens, and each earnings page must then show 0.2 PF.
        order();
        openAsA();
        scrollToRow(ReferralsRecyclerViewAdapter.ViewType.EARNINGS);
        host.until(() -> host.shows("[earningsAmount] 0.2 PF"));
        // Each swipe moves the pager to the next earnings period, labelled "Earned this month" and
        // then "Earned today".
        host.swipe(R.id.vpPager, false);
        host.until(() -> host.shows("Earned this month\n[earningsAmount] 0.2 PF"));
        host.swipe(R.id.vpPager, false);
        host.until(() -> host.shows("Earned today\n[earningsAmount] 0.2 PF"));
        scrollToRow(ReferralsRecyclerViewAdapter.ViewType.QUALIFICATION_STATUS);
        host.until(() -> host.shows("[qualificationStatusBadge] Active"));
        // B and C have both ordered, which makes the referrals count 2/2.
        assertTrue(host.screen(), host.shows("[purchase30daysCounter] 30/30"));
        assertTrue(host.screen(), host.shows("[referralsQualificationCounter] 2/2"));
    }

    @Test
    public void theBonusHistoryLoadsEachPageOnceAndRefreshReloadsIt() throws Exception {
        // A fourth account under A orders 22 times. With B's and C's orders, A has 2 + 22 = 24
        // bonuses.
        StandIn.register(transport);
        StandIn.<String>call(l -> transport.setReferrer(codeA, null, l));
        for (int i = 0; i < 22; i++) order();
        openAsA();

        scrollToRow(ReferralsRecyclerViewAdapter.ViewType.BONUS_HISTORY_ITEM);
        scrollTo(list().getAdapter().getItemCount() - 1);
        // More than 20 rows means the list has loaded past its first page. Exactly 24 then shows
        // that no page was added twice.
        host.until(() -> bonusRows() > 20);
        assertEquals(24, bonusRows());

        order();
        host.pull(R.id.swipeRefresh);
        assertTrue(host.screen(), host.shows("[swipeRefresh] (refreshing)"));
        host.until(() -> !host.shows("(refreshing)"));
        // After a pull to refresh the list holds 20 rows again, so refreshing reloads from the
        // first page.
        assertEquals(20, bonusRows());
    }
}
