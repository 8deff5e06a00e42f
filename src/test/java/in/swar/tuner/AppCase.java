/*
 * Base class for the app's Robolectric tests. Before each test it starts an AccountServer and
 * points the swar.server property at it, so every AccountClient request reaches it; after each
 * test it tears down the activity and stops that server. launch installs a Microphone as the
 * AudioRecord source and builds MainActivity, and hear swaps in a new Microphone while the app
 * runs. The rest walk the shown view tree of the screen or the latest dialog to find, click, type
 * and read text, and drive the main looper with idle and until.
 */
package in.swar.tuner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.AccountServer;
import standin.Microphone;

/** Starts the app as its host does, with the account server's stand-in and a microphone. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    AccountServer server;
    ActivityController<MainActivity> phone;
    MainActivity app;

    @Before
    public void serve() throws Exception {
        server = new AccountServer();
        // Must be set before launch; AccountClient.server() reads the property on every request.
        System.setProperty("swar.server", server.url());
    }

    @After
    public void close() {
        // phone stays null when a test never launched the app; the activity is taken through
        // pause, stop and destroy in lifecycle order.
        if (phone != null) phone.pause().stop().destroy();
        server.stop();
    }

    MainActivity launch(short[] sound, boolean microphone) {
        ShadowAudioRecord.setSourceProvider(new Microphone(sound));
        // Without the permission the app starts without capture and shows its microphone card.
        if (microphone) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        phone = Robolectric.buildActivity(MainActivity.class).setup();
        return app = phone.get();
    }

    /** Plays the sound through a new microphone on the running app. */
    static void hear(short[] sound) throws InterruptedException {
        Microphone microphone = new Microphone(sound);
        ShadowAudioRecord.setSourceProvider(microphone);
        microphone.play();
    }

    static short[] tone(double hz, double seconds) {
        // 48 000 samples per second, truncated: 0.5 s gives 24 000 samples.
        short[] samples = new short[(int) (48_000 * seconds)];
        // Amplitude 12 000 stays inside the short range, so the cast never wraps.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (12_000 * Math.sin(2 * Math.PI * hz * i / 48_000));
        return samples;
    }

    /**
     * Advances Robolectric's clock by ms and runs every main-looper task that falls due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until the condition holds, for work on the app's own threads. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 800 rounds of idling and a 10 ms sleep, roughly eight seconds, before failing.
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("Timed out");
    }

    View screen() { return app.getWindow().getDecorView(); }

    /**
     * Activity.getPreferences stores under the activity's class name, so this is the file
     * MainActivity saves its settings in.
     */
    SharedPreferences.Editor settings() { return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit(); }

    /**
     * Gives -1 when the setting was never saved.
     */
    int setting(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).getInt(name, -1); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static View dialogView() { return dialog().getWindow().getDecorView(); }

    /** The shown view whose text starts with the given text. */
    static TextView find(View root, String text) {
        // Hidden subtrees are skipped, so views of other panes never match.
        if (!root.isShown()) return null;
        // Matches by prefix, depth-first in child order, so the first view starting with the text
        // wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View root, String text) {
        TextView view = find(root, text);
        if (view == null) fail("No " + text);
        view.performClick();
        // Idles once so handlers posted by the click run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(View root, String hint, String text) { hinted(root, hint).setText(text); }

    private static EditText hinted(View root, String hint) {
        // The hint must equal the given text exactly.
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = hinted(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /** Every text shown below root, a line each. */
    static String texts(View root) {
        if (!root.isShown()) return "";
        // Buttons and edit fields are TextViews too, so their labels appear, each followed by a
        // newline.
        StringBuilder shown = new StringBuilder(root instanceof TextView ? ((TextView) root).getText() + "\n" : "");
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) shown.append(texts(((ViewGroup) root).getChildAt(i)));
        return shown.toString();
    }
}
