/*
 * Robolectric tests of sign-in, membership and the daily allowance, driving MainActivity's screen
 * and dialogs against the AccountServer that AppCase starts. Tests that need a session first sign
 * up through AccountClient, which writes the token into the "account" preferences the app reads at
 * launch, and then wait until the app's membership state has arrived. Time is moved with idle on
 * the main looper and with ShadowSystemClock, so the two-minute allowance and the India midnight
 * turn can be checked without real waiting.
 */
package in.swar.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AccountTest extends AppCase {
    /**
     * A year in milliseconds, passed to server.pay as the premium time left; negative values such
     * as -1000 stand for a lapsed payment.
     */
    private static final long YEAR = 365L * 86_400_000;

    /**
     * Always signs up with the password "secret1", which later logins in these tests repeat.
     */
    static AccountClient signIn(String email) throws Exception {
        AccountClient client = new AccountClient(RuntimeEnvironment.getApplication());
        client.login(email, "secret1", true);
        return client;
    }

    /**
     * Reads MainActivity's private "membership" field by reflection.
     */
    TunerAccount account() { return ReflectionHelpers.getField(app, "membership"); }

    /** Starts without the microphone, so that no feature runs until a test starts one. */
    void start() {
        launch(new short[0], false);
        // Takes the first queued started activity off the list, so started() later sees only
        // intents the test itself causes.
        shadowOf(app).getNextStartedActivity();
    }

    void launchSignedIn() throws InterruptedException {
        start();
        // A non-null state means the membership answer for the stored session has been received.
        until(() -> account().state != null);
    }

    void attempt(String email, String password, String button, String expected) throws InterruptedException {
        type(dialogView(), "Email address", email);
        type(dialogView(), "Password (at least 6 characters)", password);
        click(dialogView(), button);
        // Fails through until after about 800 tries if the expected text never shows.
        until(() -> texts(dialogView()).contains(expected));
    }

    Intent started() throws InterruptedException {
        // Polls because the app starts the activity from its own thread after a server answer.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void allowanceRunsDownOnlyInUseStopsEveryFeatureAndComesBackNextIndiaDay() {
        start();
        // Thirty idle seconds with no feature running leave the full 2:00, showing only use is
        // charged.
        idle(30_000);
        assertTrue(texts(screen()).contains("Daily free · 2:00 remaining"));
        click(screen(), "Breath");
        click(screen(), "Start breath test");
        // Sixty seconds of breath test charge one minute: 2:00 becomes 1:00.
        idle(60_000);
        assertTrue(texts(screen()).contains("Daily free · 1:00 remaining"));
        click(screen(), "Metro");
        click(screen(), "Start");
        // 61 s of metronome exceed the 60 s left, so the app stops every feature and shows the
        // limit dialog.
        idle(61_000);
        assertEquals("Your 2 free minutes are complete", shadowOf(dialog()).getTitle());
        assertFalse(app.usingFeatures());
        assertTrue(texts(screen()).contains("Daily free · 0:00 remaining"));
        dialog().dismiss();
        ZonedDateTime india = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()).atZone(ZoneId.of("Asia/Kolkata"));
        // Moves the clock to one minute before the next midnight in India time, computed from the
        // shadow clock.
        ShadowSystemClock.advanceBy(Duration.between(india, india.toLocalDate().plusDays(1).atStartOfDay(india.getZone())).minusMinutes(1));
        idle(200);
        assertTrue(texts(screen()).contains("Daily free · 0:00 remaining"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        idle(200);
        // Two more minutes cross midnight, so the day changes and the full 2:00 is back.
        assertTrue(texts(screen()).contains("Daily free · 2:00 remaining"));
        click(screen(), "Start");
        assertTrue(app.usingFeatures());
    }

    @Test
    public void premiumIsUnlimitedAndUnchargedOnlyForItsOwnIdentity() throws Exception {
        // Signs up with capitals while the payment is made to the lowercase address; the test
        // expects premium, so both name one account.
        signIn("Asha@Example.com");
        server.pay("asha@example.com", YEAR);
        launchSignedIn();
        assertTrue(texts(screen()).contains("Premium · Unlimited use"));
        click(screen(), "Breath");
        click(screen(), "Start breath test");
        // 150 s is past the 120 s allowance, yet features keep running under premium.
        idle(150_000);
        assertTrue(texts(screen()).contains("Premium · Unlimited use") && app.usingFeatures());
        // A premium answer recorded for another identity takes premium away from the signed-in
        // one; it then shows the full 2:00, as the 150 s were never charged.
        account().session.record(new JSONObject().put("premium", true).put("premiumMs", YEAR), "ravi@example.com");
        account().paint();
        assertTrue(texts(screen()).contains("Daily free · 2:00 remaining"));
    }

    @Test
    public void accountDialogCreatesAndSignsInAndShowsServerErrors() throws Exception {
        start();
        click(screen(), "Account");
        attempt("", "secret1", "Sign in", "Enter your email address.");
        attempt("asha@example.com", "short", "Create account", "Password must be at least 6 characters.");
        attempt("ravi@example.com", "secret1", "Sign in", "No account found for this email.");
        click(dialogView(), "Forgot password?");
        until(() -> texts(dialogView()).contains("If an account exists, check your inbox for a reset link."));
        attempt("asha@example.com", "secret1", "Create account", "asha@example.com\n\n₹100/year");
        click(dialogView(), "Sign out");
        click(screen(), "Account");
        // Spaces and capitals around the email still reach the account, since the error is the
        // wrong password and not a missing account.
        attempt(" Asha@example.com ", "secret2", "Sign in", "Incorrect password.");
        attempt(" Asha@example.com ", "secret1", "Sign in", "Sign out");
    }

    @Test
    public void googleSignInCompletesOnceTheBrowserPageIsOpened() throws Exception {
        start();
        click(screen(), "Account");
        // The first press opens the sign-in page in a browser through an ACTION_VIEW intent.
        click(dialogView(), "Continue with Google");
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A second press while that sign-in is pending only shows a reminder.
        click(dialogView(), "Continue with Google");
        assertTrue(texts(dialogView()).contains("Finish Google sign-in in your browser."));
        // Fetching the page with an email added finishes the sign-in on the server; the dialog's
        // polling then picks up the session.
        new URL(browser.getData() + "&email=ravi@gmail.com").openStream().close();
        until(() -> texts(dialogView()).contains("ravi@gmail.com\n"));
        assertEquals("ravi@gmail.com", account().identity());
    }

    @Test
    public void refreshShowsTheUnpaidRenewalThenPremium() throws Exception {
        signIn("asha@example.com").checkout("yearly");
        // A checkout followed by a negative payment leaves the renewal unpaid.
        server.pay("asha@example.com", -1000);
        launchSignedIn();
        click(screen(), "Account");
        click(dialogView(), "Refresh payment status");
        until(() -> texts(dialogView()).contains("asha@example.com\nRenewal is unpaid."));
        server.pay("asha@example.com", YEAR);
        click(dialogView(), "Refresh payment status");
        until(() -> texts(dialogView()).contains("asha@example.com\nPremium active\n"));
    }

    @Test
    public void subscribeNeedsTheAgreementThenOpensThePaymentForTheOrder() throws Exception {
        signIn("asha@example.com");
        launchSignedIn();
        click(screen(), "Account");
        click(dialogView(), "Subscribe");
        assertTrue(texts(dialogView()).contains("Confirm annual automatic renewal first."));
        click(dialogView(), "I agree");
        click(dialogView(), "Subscribe");
        Intent order = started();
        // Builds the payment screen from the intent the app started; its content view's first
        // child is the WebView.
        WebView page = (WebView) ((ViewGroup) Robolectric.buildActivity(PremiumPaymentActivity.class, order).setup().get()
            .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://rzp.io/i/sub_1", shadowOf(page).getLastLoadedUrl());
        server.pay("asha@example.com", YEAR);
        // Pausing and resuming makes the app fetch membership again, picking up the new payment.
        phone.pause().resume();
        until(() -> account().quota.paid("asha@example.com"));
        click(screen(), "Account");
        click(dialogView(), "I agree");
        click(dialogView(), "Subscribe");
        // With premium active, a second subscribe is refused in the dialog.
        assertTrue(texts(dialogView()).contains("Your premium access is already active."));
    }

    @Test
    public void paymentScreenRefusesALinkOffThePaymentHosts() {
        Intent order = new Intent(RuntimeEnvironment.getApplication(), PremiumPaymentActivity.class)
            .putExtra("checkout", "{\"paymentUrl\":\"https://pay.example.com/i/sub_1\"}");
        assertTrue(Robolectric.buildActivity(PremiumPaymentActivity.class, order).setup().get().isFinishing());
        assertEquals("Could not verify payment link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyEmailAndOverdueRenewalWhenPaidAndWhenDue() throws Exception {
        signIn("asha@example.com").checkout("yearly");
        server.pay("asha@example.com", YEAR);
        launchSignedIn();
        click(screen(), "Account");
        click(dialogView(), "Verify email");
        until(() -> texts(dialogView()).contains("Check your inbox for the verification link, then refresh payment status."));
        click(dialogView(), "Pay overdue renewal");
        until(() -> texts(dialogView()).contains("asha@example.com\nPremium active\n"));
        // When the account is paid, paying the overdue renewal only refreshes the dialog and opens
        // nothing.
        assertNull(shadowOf(app).peekNextStartedActivity());
        server.pay("asha@example.com", -1000);
        click(dialogView(), "Pay overdue renewal");
        // Once lapsed, the same button opens the renewal's payment link.
        assertEquals("https://rzp.io/i/renew-1", started().getDataString());
    }

    @Test
    public void cancellingRenewalsRemovesThatSubscriptionsButton() throws Exception {
        signIn("asha@example.com").checkout("yearly");
        launchSignedIn();
        click(screen(), "Account");
        click(dialogView(), "Cancel future renewals · sub_1");
        // Cancelling asks for confirmation; the positive button performs it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> texts(dialogView()).contains("Refresh payment status"));
        assertFalse(texts(dialogView()).contains("Cancel future renewals"));
    }

    @Test
    public void signOutChargesTheAccountThenTheGuestAllowanceApplies() throws Exception {
        AccountClient asha = signIn("asha@example.com");
        launchSignedIn();
        click(screen(), "Breath");
        click(screen(), "Start breath test");
        // The signed-in account uses just over 30 s before signing out.
        idle(30_100);
        click(screen(), "Account");
        click(dialogView(), "Sign out");
        // The guest identity has its own full allowance, and the running feature is not stopped by
        // sign-out.
        assertTrue(texts(screen()).contains("Daily free · 2:00 remaining") && app.usingFeatures());
        asha.login("asha@example.com", "secret1", false);
        account().paint();
        // Back on the account, 120 − 30.1 = 89.9 s are left, shown as 1:29.
        assertTrue(texts(screen()).contains("Daily free · 1:29 remaining"));
    }

    @Test
    public void membershipCheckSharesOneFetchPerIdentityUntilCleared() throws Exception {
        AccountClient asha = signIn("asha@example.com");
        SessionMembership session = new SessionMembership();
        AtomicInteger fetches = new AtomicInteger();
        CountDownLatch bothAsked = new CountDownLatch(1);
        // The fetcher counts calls and blocks on the latch, so both checks below are made while
        // the first fetch is still running.
        SessionMembership.Fetcher fetcher = () -> { fetches.incrementAndGet(); bothAsked.await(); return asha.access(); };
        List<JSONObject> answers = new ArrayList<>();
        SessionMembership.Listener listener = (membership, error) -> { synchronized (answers) { answers.add(membership); } };
        session.check("asha@example.com", fetcher, listener);
        session.check("asha@example.com", fetcher, listener);
        bothAsked.countDown();
        until(() -> answers.size() == 2);
        session.check("asha@example.com", fetcher, listener);
        assertEquals(1, fetches.get());
        // The third check, after both answers, reuses the first answer object instead of fetching
        // again.
        assertSame(answers.get(0), answers.get(2));
        session.clear();
        // After clear the cache is gone, so this check fetches a second time.
        session.check("asha@example.com", fetcher, listener);
        until(() -> answers.size() == 4);
        assertEquals(2, fetches.get());
    }
}
