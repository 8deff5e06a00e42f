/*
 * Robolectric tests of MainActivity's Phrase, Metro and Breath panes, fed sound through AppCase's
 * microphone helpers. Each test launches with the microphone granted, opens a pane by its tab and
 * checks what it shows, what it saves in the activity's preferences and, through reflection, its
 * private phrase list and metronome SoundPool. One test signs in a paid account first so the daily
 * allowance cannot stop a twenty-minute phrase.
 */
package in.swar.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FeatureTest extends AppCase {
    @Test
    public void phraseWritesOneSwaraPerBeatAndCopiesAndClears() throws Exception {
        launch(new short[0], true);
        click(screen(), "Phrase");
        click(screen(), "Start listening");
        // One second of 240 Hz, the Sa the tuner tests read, then a second of silence.
        hear(tone(240, 1));
        hear(new short[48_000]);
        String phrase = find(screen(), "S").getText().toString();
        // The test expects sung beats written as S and silent ones as dots.
        assertTrue(phrase, phrase.startsWith("S   S   ") && phrase.endsWith("·   ·"));
        click(screen(), "Copy");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(phrase, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(screen(), "New phrase");
        assertTrue(texts(screen()).contains("Your notes will appear here."));
    }

    @Test
    public void phraseStopsAtTheTwoThousandBeatLimit() throws Exception {
        AccountTest.signIn("asha@example.com");
        // A paid day keeps the allowance from stopping the phrase during the twenty-minute jump.
        server.pay("asha@example.com", 86_400_000);
        launch(new short[0], true);
        until(() -> ((TunerAccount) ReflectionHelpers.getField(app, "membership")).quota.paid("asha@example.com"));
        click(screen(), "Phrase");
        click(screen(), "Start listening");
        hear(tone(240, 0.5));
        // Jumps the clock twenty minutes; the short sound that follows makes the pane catch up on
        // the beats in between.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        hear(new short[4_800]);
        assertTrue(texts(screen()).contains("Phrase full · copy or start a new phrase\n"));
        // The private phrase list holds exactly 2 000 entries, its limit.
        assertEquals(2_000, ((List<?>) ReflectionHelpers.getField(app, "phrase")).size());
    }

    @Test
    public void tapTempoSlidersAndSensitivityAreSaved() {
        launch(new short[0], true);
        click(screen(), "Phrase");
        click(screen(), "Tap tempo");
        idle(500);
        // Taps 500 ms apart give 60 000 / 500 = 120 BPM, which is shown and saved.
        click(screen(), "Tap tempo");
        assertTrue(texts(screen()).contains("Tempo · 120 BPM"));
        assertEquals(120, setting("phraseBpm"));
        idle(50);
        // Taps 50 ms apart would be 1 200 BPM, outside 50–500, so a toast refuses it.
        click(screen(), "Tap tempo");
        assertEquals("Tap between 50 and 500 BPM", ShadowToast.getTextOfLatestToast());
        ArrayList<SeekBar> bars = new ArrayList<>();
        collect(screen(), bars);
        // Bars are indexed in depth-first layout order; progress 3 on the third shows 2.0 notes
        // per 100 ms and saves 4.
        bars.get(2).setProgress(3);
        assertTrue(texts(screen()).contains("Sensitivity · 2.0 notes / 100 ms"));
        assertEquals(4, setting("speed"));
        // Calls the listener directly with fromUser true; progress 90 saves a tempo of 100 BPM.
        shadowOf(bars.get(3)).getOnSeekBarChangeListener().onProgressChanged(bars.get(3), 90, true);
        assertEquals(100, setting("metronomeBpm"));
    }

    private static void collect(View root, ArrayList<SeekBar> bars) {
        // A SeekBar is still searched for children, which does no harm since it has none.
        if (root instanceof SeekBar) bars.add((SeekBar) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), bars);
    }

    @Test
    public void metronomeLoadsClicksAndPlaysAccentedBeatsOnTheTempoGrid() {
        launch(new short[0], true);
        click(screen(), "Metro");
        click(screen(), "Start");
        String accent = new File(app.getCacheDir(), "metro-accent.wav").getPath(), regular = new File(app.getCacheDir(), "metro-click.wav").getPath();
        SoundPool pool = ReflectionHelpers.getField(app, "metronomeSounds");
        // Sounds play only once the pool reports both click files loaded.
        shadowOf(pool).notifyPathLoaded(accent, true);
        shadowOf(pool).notifyPathLoaded(regular, true);
        idle(0);
        // Beat 1 plays the accent file alone.
        assertTrue(texts(screen()).contains("Beat 1 / 4") && shadowOf(pool).wasPathPlayed(accent) && !shadowOf(pool).wasPathPlayed(regular));
        idle(400);
        // 400 ms on, beat 2 plays the regular click.
        assertTrue(texts(screen()).contains("Beat 2 / 4") && shadowOf(pool).wasPathPlayed(regular));
        click(screen(), "4/4");
        // Item 1 of the metre list is 3/4, which redraws the beat row as 1 2 3.
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(texts(screen()).contains("3/4 ▾\n1\n2\n3\n") && texts(screen()).contains("Beat 1 / 3"));
        click(screen(), "Stop");
        assertTrue(texts(screen()).contains("Ready\nStart"));
    }

    @Test
    public void breathTimesASustainedNoteAndKeepsTheBest() throws Exception {
        launch(new short[0], true);
        click(screen(), "Breath");
        click(screen(), "Start breath test");
        assertTrue(texts(screen()).contains("Waiting for sound…"));
        hear(tone(240, 1));
        // A one-second note, a pause, a 0.2 s note and another pause.
        hear(tone(0, 0.5));
        hear(tone(240, 0.2));
        hear(tone(0, 0.5));
        JSONArray records = new JSONArray(app.getPreferences(0).getString("breathRecords", "[]"));
        // Only one record is kept, near 0.95 s, so the short note was not saved.
        assertEquals(1, records.length());
        assertEquals(0.95, records.getDouble(0), 0.06);
        assertTrue(texts(screen()).contains("Personal best · " + String.format("%.2f", records.getDouble(0)) + " s"));
        click(screen(), "Reset best");
        assertTrue(texts(screen()).contains("Personal best · 0.00 s"));
        // Reset stores 0 as the best in the activity's preferences.
        assertEquals(0f, app.getPreferences(0).getFloat("breathBest", -1), 0);
    }
}
