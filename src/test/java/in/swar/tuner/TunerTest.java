/*
 * Robolectric tests of MainActivity's tuner screen and settings. They feed sound through AppCase's
 * microphone helpers, answer its choice dialogs and sliders, and check the shown text, the
 * settings saved in the activity's preferences and private fields read by reflection. Other tests
 * cover microphone permission, capture failure, help text, tab switching and pause/resume of
 * capture.
 */
package in.swar.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

public class TunerTest extends AppCase {
    @Test
    public void startLoadsSettingsCapturesAndShowsTheAllowance() throws Exception {
        // Saved before launch, so the first screen already reads Sa as 220 Hz.
        settings().putInt("sa", 220).commit();
        launch(new short[0], true);
        assertTrue(texts(screen()).contains(" remaining · No login needed"));
        hear(new short[48_000]);
        String shown = texts(screen());
        assertTrue(shown, shown.contains("A · 220 Hz") && shown.contains("LISTENING · WAITING FOR SOUND"));
        // The test expects 1:58 left after one second of silence, and no microphone card.
        assertTrue(shown, shown.contains("Daily free · 1:58 remaining") && !shown.contains("Microphone access"));
    }

    @Test
    public void microphoneCardAsksAgainAndGrantingStartsCapture() throws Exception {
        launch(new short[0], false);
        assertTrue(texts(screen()).contains("Microphone access"));
        // The app asked for the permission at launch; the button must make a fresh request.
        ShadowActivity.PermissionsRequest first = shadowOf(app).getLastRequestedPermission();
        click(screen(), "Enable microphone");
        assertNotSame(first, shadowOf(app).getLastRequestedPermission());
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Calls the result handler directly with request code 1, as the system would after a
        // grant.
        app.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        hear(tone(240, 0.5));
        assertFalse(texts(screen()).contains("Microphone access"));
        assertTrue(texts(screen()).contains("Sa\nSa\n240.0 Hz"));
    }

    @Test
    public void captureFailureShowsTheErrorAndRetryHint() throws Exception {
        launch(new short[0], true);
        // Every read returns -3, which the app shows in its error message.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) { return -3; }
        });
        until(() -> texts(screen()).contains("Microphone input stopped (-3). Close other apps using the microphone, then tap retry."));
        assertTrue(texts(screen()).contains("Microphone unavailable · tap Enable microphone to retry"));
    }

    @Test
    public void toneShowsSwaraFrequencyCentsAndNeedleThenSilenceWaits() throws Exception {
        launch(new short[0], true);
        hear(tone(270, 1));
        String shown = texts(screen());
        // 1200 · log2(270 / 240) ≈ 203.9 cents, about 4 above a 200-cent Re, so +4 or +5 is
        // accepted.
        assertTrue(shown, shown.contains("Re\nShudh Re\n270.0 Hz\n+4 cents") || shown.contains("Re\nShudh Re\n270.0 Hz\n+5 cents"));
        // The needle's private cents value must be within 1 of 4.4.
        assertEquals(4.4, (double) ReflectionHelpers.getField(ReflectionHelpers.getField(app, "meterView"), "cents"), 1);
        hear(new short[24_000]);
        // Half a second of silence returns to waiting, while the last frequency stays shown.
        assertTrue(texts(screen()), texts(screen()).contains("LISTENING · WAITING FOR SOUND"));
        assertTrue(texts(screen()).contains("270.0 Hz"));
    }

    @Test
    public void displayChoiceShowsTheWaveAndIsSaved() {
        launch(new short[0], true);
        click(screen(), "DISPLAY");
        shadowOf(dialog()).clickOnItem(1);
        // Choice 1 is the wave display, which hides the needle meter.
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(app, "meterView")).getVisibility());
        assertTrue(texts(screen()).contains("DISPLAY\nWave"));
        assertEquals(1, setting("displayMode"));
    }

    @Test
    public void baseSaPresetCustomAndStepsAreClampedAndSaved() {
        launch(new short[0], true);
        click(screen(), "BASE SA");
        // Preset item 9 is A at 220 Hz.
        shadowOf(dialog()).clickOnItem(9);
        assertTrue(texts(screen()).contains("A · 220 Hz"));
        for (String typed : new String[]{"abc", "2000"}) {
            click(screen(), "BASE SA");
            // Item 13 opens the custom entry, whose field starts at 220.
            shadowOf(dialog()).clickOnItem(13);
            find(dialogView(), "220").setText(typed);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            // "abc" is ignored and 220 stays; 2000 is clamped to 880.
            assertEquals(typed.equals("abc") ? 220 : 880, setting("sa"));
        }
        // The minus button steps Sa down one hertz, 880 to 879.
        click(screen(), "−");
        assertTrue(texts(screen()).contains("A · 879 Hz"));
        assertEquals(879, setting("sa"));
    }

    @Test
    public void notationRedrawsTheLastReadingAndIsSaved() throws Exception {
        launch(new short[0], true);
        hear(tone(270, 0.5));
        click(screen(), "NOTATION");
        shadowOf(dialog()).clickOnItem(1);
        // Switching notation redraws the last 270 Hz reading as Ri₂ without new sound.
        assertTrue(texts(screen()).contains("Ri₂\n270.0 Hz"));
        assertEquals(1, setting("notation"));
    }

    @Test
    public void needleResponseSliderIsSaved() {
        launch(new short[0], true);
        ArrayList<View> bars = new ArrayList<>();
        // The slider is found by its content description.
        screen().findViewsWithText(bars, "Needle response time", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((SeekBar) bars.get(0)).setProgress(22);
        // Progress 22 shows and saves 1200 ms.
        assertTrue(texts(screen()).contains("1200 ms"));
        assertEquals(1200, setting("responseMs"));
    }

    @Test
    public void helpAndTabs() {
        launch(new short[0], true);
        click(screen(), "?");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Choose a base Sa"));
        String[][] panes = {{"Phrase", "Phrase identifier"}, {"Metro", "Metronome"}, {"Breath", "Breath · sustained note"}, {"Tuner", "LISTENING"}};
        for (String[] pane : panes) {
            click(screen(), pane[0]);
            // Only the clicked tab's heading is shown; the other panes are hidden.
            for (String[] other : panes) assertEquals(other == pane, find(screen(), other[1]) != null);
        }
    }

    @Test
    public void pauseStopsCaptureAndMetronomeAndResumeRestartsCapture() {
        launch(new short[0], true);
        click(screen(), "Metro");
        click(screen(), "Start");
        phone.pause();
        // Pausing clears the capture flag and stops the metronome, back to Ready.
        assertFalse(((AtomicBoolean) ReflectionHelpers.getField(app, "audioRunning")).get());
        assertTrue(texts(screen()).contains("Ready"));
        phone.resume();
        // Resuming sets the capture flag again.
        assertTrue(((AtomicBoolean) ReflectionHelpers.getField(app, "audioRunning")).get());
    }
}
