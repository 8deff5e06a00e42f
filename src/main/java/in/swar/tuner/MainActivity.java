/*
 * Single-screen Android activity with four panes: a pitch tuner, a phrase recorder that writes one
 * swara per beat, a metronome, and a breath timer for a sustained note. A capture thread reads the
 * microphone at 48 kHz into a 4,096-sample ring and runs detect on each 1,024-sample block. It
 * posts pitch and RMS to the main thread, where onAudioFrame updates the tuner and drives the
 * phrase or breath logic of the visible pane. The metronome writes two WAV clicks into the cache
 * directory and plays them through SoundPool at times scheduled on a Handler. Settings are saved
 * in the activity's preferences and clamped on load, and starting each feature first asks
 * membership.allowed().
 */
package in.swar.tuner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * UI state lives on the main thread. The capture thread shares only audioRunning and audioThread
 * with it and reaches the views only through posts to ui.
 */
public final class MainActivity extends Activity {
    /**
     * Capture sample rate in Hz; detect averages samples in groups of 4, so pitch analysis runs at
     * 12,000 Hz.
     */
    private static final int RATE = 48_000;
    /**
     * Analysis window in samples, about 85 ms at 48 kHz. The ring buffer must hold this many
     * samples before the first pitch estimate.
     */
    private static final int WINDOW = 4096;
    /**
     * Samples per blocking read, about 21 ms at 48 kHz. After warm-up each full block yields one
     * analysis frame, so onAudioFrame runs roughly 47 times a second.
     */
    private static final int HOP = 1024;
    private static final int BG = Color.rgb(9, 27, 32);
    private static final int CARD = Color.rgb(16, 43, 48);
    private static final int LINE = Color.rgb(40, 73, 78);
    private static final int TEXT = Color.rgb(239, 247, 244);
    private static final int MUTED = Color.rgb(158, 185, 183);
    static final int MINT = Color.rgb(131, 230, 195);
    private static final int RED = Color.rgb(240, 121, 126);
    /**
     * Base Sa presets for showScaleChooser, which works out each label's note name from the
     * frequency: 131 Hz rounds to MIDI 48, pitch class 0, "C".
     */
    private static final int[] PRESET_HZ = {131, 139, 147, 156, 165, 175, 185,
            196, 208, 220, 233, 247, 262};
    /**
     * Western pitch classes indexed from C = 0, used by baseLabel, showScaleChooser and the
     * Western branches of swaraForStep and phraseSymbol.
     */
    private static final String[] WEST = {"C", "C♯", "D", "D♯", "E", "F",
            "F♯", "G", "G♯", "A", "A♯", "B"};
    /**
     * Hindustani names indexed by semitones above Sa, so a note 7 semitones up shows as index 7,
     * Pa.
     */
    private static final String[] HIND = {"Sa", "Re̲", "Re", "Ga̲", "Ga",
            "Ma", "M̍a", "Pa", "Dha̲", "Dha", "Ni̲", "Ni"};
    private static final String[] HIND_FULL = {"Sa", "Komal Re", "Shudh Re",
            "Komal Ga", "Shudh Ga", "Shudh Ma", "Teevra Ma", "Pa",
            "Komal Dha", "Shudh Dha", "Komal Ni", "Shudh Ni"};
    /**
     * Carnatic names with the same indexing by semitones above Sa.
     */
    private static final String[] CARN = {"Sa", "Ri₁", "Ri₂", "Ga₂", "Ga₃",
            "Ma₁", "Ma₂", "Pa", "Da₁", "Da₂", "Ni₂", "Ni₃"};
    /**
     * METERS and BEAT_COUNTS are parallel. meterIndex picks both the label and the beats per bar,
     * so 6/8 gives six beat lights.
     */
    private static final String[] METERS = {"2/4", "3/4", "4/4", "5/4", "6/8", "7/8"};
    private static final int[] BEAT_COUNTS = {2, 3, 4, 5, 6, 7};
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AtomicBoolean audioRunning = new AtomicBoolean(false);
    private volatile Thread audioThread;
    /**
     * Smoothed cents per analysis frame, or NaN for frames without pitch so HistoryView breaks its
     * line there. It is trimmed to the newest 110 entries together with historyNotes, which stays
     * index-aligned with it.
     */
    private final ArrayList<Double> history = new ArrayList<>();
    private final ArrayList<String> historyNotes = new ArrayList<>();
    /**
     * Captured symbols, one per beat, including "·" rests. capturePhraseBeat and appendPhraseBeat
     * cap the list at 2,000.
     */
    private final ArrayList<String> phrase = new ArrayList<>();
    /**
     * Breath durations in seconds, newest first, at most 10. They are saved as a JSON array under
     * "breathRecords".
     */
    private final ArrayList<Double> breathRecords = new ArrayList<>();
    /**
     * Up to the last four accepted tap intervals in milliseconds, which tapTempo averages.
     */
    private final ArrayList<Long> tempoIntervals = new ArrayList<>();
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the beat that
     * playMetronomeBeat posted.
     */
    private final Runnable metronomeTickTask = this::playMetronomeBeat;
    /**
     * Base Sa in Hz, clamped to 55..880 wherever it is set.
     */
    private int saHz = 240;
    /**
     * Notation: 0 Hindustani, 1 Carnatic, 2 Western.
     */
    private int notation = 0;
    /**
     * Visible pane: 0 tuner, 1 phrase, 2 breath, 3 metronome. onAudioFrame runs the phrase and
     * breath logic only while its pane is the one shown.
     */
    private int mode = 0;
    /**
     * Half the displayed sensitivity, 1..10. Only speedHalf 1 lengthens the hold time in
     * phraseCandidateStable, to 200 ms instead of 100 ms.
     */
    private int speedHalf = 10;
    private int displayMode = 0;
    /**
     * Time constant of the needle smoothing in showPitch: 100..1200 ms in steps of 50.
     */
    private int responseMs = 400;
    private int phraseBpm = 150;
    private int metronomeBpm = 150;
    /**
     * Last detected pitch and RMS. They let setSa and the notation chooser redraw at once instead
     * of waiting for a new frame.
     */
    private volatile double lastHz = 0;
    private volatile double lastRms = 0;
    /**
     * Smoothed deviation, in cents, from the nearest semitone of the current note. It feeds the
     * needle, the cents label and the history.
     */
    private double smoothCents = 0;
    private double breathBest = 0;

    /**
     * Wall-clock ms of the last frame with pitch. It drives the waiting-for-sound status after 250
     * ms.
     */
    private long lastSoundAt = 0;
    /**
     * Stays 0 until the first pitch is shown, which makes showPitch jump straight to the target
     * instead of easing toward it.
     */
    private long lastPitchUiAt = 0;
    private long phraseStart = 0;
    private long phraseLastAt = 0;
    private long phraseCandidateAt = 0;
    /**
     * Time the next phrase beat is due. 0 means no beat has been captured yet, so
     * capturePhraseBeat waits for a held note.
     */
    private long phraseBeatNext = 0;
    private long breathStart = 0;
    private long breathLastAt = 0;
    private long lastTempoTapAt = 0;
    /**
     * -999 marks "no note" for the phrase state, because every int in 0..11 is a valid step.
     */
    private int phraseNote = -999;
    private int phraseCandidate = -999;
    /**
     * The candidate's pitch on the previous frame and the total cents it has moved since it began.
     * phraseCandidateStable checks that total against 85.
     */
    private double phraseCandidateLastHz = 0;
    private double phraseCandidateTravelCents = 0;
    private boolean phraseListening = false;
    /**
     * Breath test states: armed waits for sound, measuring times it, and both false means idle.
     * After a measurement ends on silence, armed stays true, so the next sound starts a new
     * timing.
     */
    private boolean breathArmed = false;
    private boolean breathMeasuring = false;
    private boolean metronomeRunning = false;
    private int meterIndex = 2;
    /**
     * Index of the lit beat light, or -1 for none.
     */
    private int activeBeat = -1;
    private final ArrayList<TextView> beatLights = new ArrayList<>();
    private LinearLayout beatSequencer;
    /**
     * Metronome audio state. The pool holds the accent and regular click ids, and soundsLoaded
     * counts completed loads; beats play only once it reaches 2. nextMetronomeAt is the uptime in
     * ms of the next scheduled beat, and metronomeBeat is the index in the bar of the next beat to
     * play.
     */
    private SoundPool metronomeSounds; private int accentSound; private int regularSound; private int soundsLoaded; private long nextMetronomeAt; private int metronomeBeat = 0;

    private MeterView meterView;
    private HistoryView historyView;
    private TextView noteView, noteDetailView, frequencyView, centsView, baseButton,
            notationButton, displayButton, statusView, saFrequencyView;
    private Button meterButton;
    /**
     * Consulted before audio, phrase, metronome and breath features start, and told of resume,
     * pause and destroy.
     */
    private TunerAccount membership;

    private TextView phraseView, phraseState, phraseTempoLabel, metronomeTempoLabel, metronomeBeatView, breathTimer,
            breathBestView, breathRecordsView;
    private SeekBar phraseTempoSlider, metronomeTempoSlider;
    private Button phraseStartButton, metronomeButton, breathStartButton;

    private Button tunerTab;
    private Button phraseTab;
    private Button breathTab;
    private Button metronomeTab;
    private LinearLayout microphoneCard;
    private TextView micHelpView;

    // True while any feature that counts against the quota is active.
    boolean usingFeatures() {
        return audioRunning.get() || metronomeRunning || phraseListening
                || breathArmed || breathMeasuring;
    }

    /**
     * Stops capture and the metronome and clears every listening state, restoring the phrase and
     * breath button labels. stopAudio only lowers the flag, so the capture thread ends after its
     * current read.
     */
    void haltForQuota() {
        stopAudio(); stopMetronome();
        phraseListening = breathArmed = breathMeasuring = false;
        if (phraseStartButton != null) phraseStartButton.setText("Start listening");
        if (breathStartButton != null) breathStartButton.setText("Start breath test");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before buildUi, which hands it the root layout through attach.
        membership = new TunerAccount(this);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // Each stored setting is clamped to the range its control can produce, so an out-of-range
        // preference cannot index past the name arrays or push a slider out of range; for example,
        // a stored notation of 5 becomes 2.
        saHz = Math.max(55, Math.min(880, getPreferences(MODE_PRIVATE).getInt("sa", 240)));
        notation = Math.max(0, Math.min(2, getPreferences(MODE_PRIVATE).getInt("notation", 0)));
        speedHalf = Math.max(1, Math.min(10, getPreferences(MODE_PRIVATE).getInt("speed", 10)));
        displayMode = Math.max(0, Math.min(1, getPreferences(MODE_PRIVATE).getInt("displayMode", 0)));
        responseMs = Math.max(100, Math.min(1200, getPreferences(MODE_PRIVATE).getInt("responseMs", 400)));
        phraseBpm = Math.max(50, Math.min(500, getPreferences(MODE_PRIVATE).getInt("phraseBpm", 150)));
        // With no stored metronome tempo, it starts at the phrase tempo.
        metronomeBpm = Math.max(10, Math.min(600, getPreferences(MODE_PRIVATE).getInt("metronomeBpm", phraseBpm)));
        breathBest = getPreferences(MODE_PRIVATE).getFloat("breathBest", 0f);
        // Records are read before the views exist; renderBreath at the end of buildUi shows them.
        loadBreath();
        meterIndex = Math.max(0, Math.min(METERS.length - 1,
                getPreferences(MODE_PRIVATE).getInt("meterIndex", 2)));
        buildUi();
        // Request code 1 is the one onRequestPermissionsResult checks.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startAudio();
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (membership != null) membership.resume();
        // Restarts the capture that onPause stopped. Right after onCreate, the audioRunning check
        // in startAudio makes this call return early.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startAudio();
    }

    @Override
    protected void onPause() {
        if (membership != null) membership.pause();
        // stopAudio only clears the flag; the capture thread releases the recorder once its
        // blocking read returns.
        stopAudio(); stopMetronome(); super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (membership != null) membership.destroy();
        stopAudio(); stopMetronome(); super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request, which gives an empty grantResults, leaves the microphone
        // card visible with its retry button.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            microphoneCard.setVisibility(View.GONE);
            startAudio();
        }
        else microphoneCard.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the whole view tree in code. It makes a header with tabs, the shared Sa, notation and
     * display controls, the needle response slider and the microphone card, then four panes of
     * which showPane keeps one visible. Fields set here are read later by the audio and metronome
     * callbacks, so this must run before any of them.
     */
    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        LinearLayout root = column();
        root.setPadding(dp(16), dp(12), dp(16), dp(22));
        scroll.addView(root); setContentView(scroll);
        // Pads the scroll view by the system bar insets so content is not drawn under the bars.
        // API 30 and later use the Insets type; older releases use the per-side getters.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        LinearLayout top = row();
        TextView title = txt("◉  Swar tuner", 20, MINT); title.setTypeface(null, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(50), 1));
        LinearLayout tabs = row();
        tunerTab = tab("Tuner", 0); phraseTab = tab("Phrase", 1); metronomeTab = tab("Metro", 3); breathTab = tab("Breath", 2);
        tabs.addView(tunerTab); tabs.addView(phraseTab); tabs.addView(metronomeTab); tabs.addView(breathTab);
        // The account object receives the root column just after the header row has been added.
        top.addView(tabs); root.addView(top); membership.attach(root);

        View divider = new View(this); divider.setBackgroundColor(LINE);
        root.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));

        LinearLayout controls = row(); controls.setGravity(Gravity.CENTER_VERTICAL); controls.setPadding(0, dp(12), 0, dp(8));
        baseButton = buttonText("BASE SA\n" + baseLabel() + "  ▾", 12);
        baseButton.setOnClickListener(v -> showScaleChooser());
        controls.addView(baseButton, new LinearLayout.LayoutParams(0, dp(58), 1.05f));
        notationButton = buttonText("NOTATION\n" + notationName() + "  ▾", 12);
        notationButton.setOnClickListener(v -> showNotationChooser());
        controls.addView(notationButton, new LinearLayout.LayoutParams(0, dp(58), 1.02f));
        displayButton = buttonText("DISPLAY\n" + displayName() + "  ▾", 12);
        displayButton.setOnClickListener(v -> showDisplayChooser());
        controls.addView(displayButton, new LinearLayout.LayoutParams(0, dp(58), 1));
        Button help = secondary("?");
        help.setMinWidth(dp(38));
        help.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Using Swar Tuner")
                .setMessage("Choose a base Sa and notation at the top. The tuner listens while this screen is open. The needle stays at the last detected pitch between notes. Phrase identifies notes while you start a phrase, and Breath times a sustained note.")
                .setPositiveButton("OK", null).show());
        controls.addView(help);
        root.addView(controls);

        LinearLayout saPanel = row(); saPanel.setGravity(Gravity.CENTER); saPanel.setBackgroundColor(CARD);
        Button minus = smallButton("−"); minus.setOnClickListener(v -> setSa(saHz - 1));
        Button plus = smallButton("+"); plus.setOnClickListener(v -> setSa(saHz + 1));
        saFrequencyView = txt(saHz + " Hz", 16, TEXT); saFrequencyView.setGravity(Gravity.CENTER);
        saPanel.addView(minus); saPanel.addView(saFrequencyView, new LinearLayout.LayoutParams(dp(90), dp(46))); saPanel.addView(plus);
        root.addView(saPanel, new LinearLayout.LayoutParams(-1, dp(46)));

        LinearLayout responseRow = row(); responseRow.setGravity(Gravity.CENTER_VERTICAL);
        addGap(root, 4); responseRow.addView(txt("Needle response", 13, MUTED), new LinearLayout.LayoutParams(0, dp(40), 1));
        TextView responseValue = txt(responseMs + " ms", 13, MINT); responseValue.setGravity(Gravity.CENTER);
        responseRow.addView(responseValue, new LinearLayout.LayoutParams(dp(64), dp(40)));
        // Slider steps 0..22 map to 100 + 50·p ms; for example, step 6 gives 400 ms. setProgress
        // runs before the listener is attached, so building the UI saves nothing.
        SeekBar responseBar = new SeekBar(this); responseBar.setMax(22); responseBar.setProgress(Math.max(0, Math.min(22, (responseMs - 100) / 50)));
        responseBar.setContentDescription("Needle response time");
        responseBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean u) { responseMs = 100 + p * 50; responseValue.setText(responseMs + " ms"); getPreferences(MODE_PRIVATE).edit().putInt("responseMs", responseMs).apply(); } public void onStartTrackingTouch(SeekBar s) { } public void onStopTrackingTouch(SeekBar s) { } });
        responseRow.addView(responseBar, new LinearLayout.LayoutParams(0, dp(40), 1.6f)); root.addView(responseRow);

        addGap(root, 6); microphoneCard = card(root);
        TextView micTitle = txt("Microphone access", 18, TEXT); micTitle.setTypeface(null, Typeface.BOLD);
        microphoneCard.addView(micTitle); micHelpView = txt("Allow microphone access to tune. Audio stays on this device.", 14, MUTED);
        addGap(microphoneCard, 5); microphoneCard.addView(micHelpView);
        Button retry = primary("Enable microphone"); retry.setOnClickListener(v -> {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startAudio();
            else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1); });
        addGap(microphoneCard, 12); microphoneCard.addView(retry);
        // The card shows only while permission is missing. audioLoop also reveals it, with an
        // error message, when capture fails.
        microphoneCard.setVisibility(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ? View.GONE : View.VISIBLE);

        addGap(root, 10);
        LinearLayout tunerPane = column(); root.addView(tunerPane);
        statusView = txt("LISTENING · ON DEVICE", 12, MINT); tunerPane.addView(statusView);
        addGap(tunerPane, 8);
        LinearLayout noteRow = row();
        LinearLayout noteColumn = column();
        noteView = txt("—", 36, TEXT); noteView.setTypeface(null, Typeface.BOLD); noteColumn.addView(noteView);
        noteDetailView = txt("", 14, MUTED); noteColumn.addView(noteDetailView);
        noteRow.addView(noteColumn, new LinearLayout.LayoutParams(0, dp(64), 1));
        LinearLayout freqRow = column(); freqRow.setGravity(Gravity.RIGHT);
        frequencyView = txt(saHz + " Hz", 16, MUTED); centsView = txt("— cents", 15, MUTED);
        freqRow.addView(frequencyView); freqRow.addView(centsView); noteRow.addView(freqRow);
        tunerPane.addView(noteRow);

        // The needle meter hides in Wave display mode; the history view stays in both modes.
        meterView = new MeterView(); tunerPane.addView(meterView, new LinearLayout.LayoutParams(-1, dp(240)));
        historyView = new HistoryView(); tunerPane.addView(historyView, new LinearLayout.LayoutParams(-1, dp(136)));
        meterView.setVisibility(displayMode == 1 ? View.GONE : View.VISIBLE);

        LinearLayout phrasePane = column(); phrasePane.setVisibility(View.GONE); root.addView(phrasePane);
        TextView phraseTitle = txt("Phrase identifier", 20, TEXT); phraseTitle.setTypeface(null, Typeface.BOLD); phrasePane.addView(phraseTitle);
        phraseState = txt("Ready", 14, MINT); phrasePane.addView(phraseState); addGap(phrasePane, 8);
        phraseView = txt("Your notes will appear here.", 18, TEXT); phraseView.setGravity(Gravity.TOP | Gravity.START); phraseView.setMinHeight(dp(120));
        phraseView.setPadding(dp(12), dp(12), dp(12), dp(12)); phraseView.setBackgroundColor(CARD);
        ScrollView phraseScroll = new ScrollView(this); phraseScroll.setFillViewport(true); phraseScroll.addView(phraseView);
        // The phrase area takes the screen height minus 380 dp, but never less than 250 dp.
        int visibleHeight = Math.max(dp(250), getResources().getDisplayMetrics().heightPixels - dp(380));
        phrasePane.addView(phraseScroll, new LinearLayout.LayoutParams(-1, visibleHeight)); addGap(phrasePane, 8);
        LinearLayout tempoRow = row(); tempoRow.setGravity(Gravity.CENTER_VERTICAL);
        phraseTempoLabel = txt("Tempo · " + phraseBpm + " BPM", 14, MUTED);
        tempoRow.addView(phraseTempoLabel, new LinearLayout.LayoutParams(0, dp(44), 1));
        phraseTempoSlider = makeTempoSlider(phraseTempoLabel, "Phrase capture tempo");
        Button phraseTap = secondary("Tap tempo"); phraseTap.setOnClickListener(v -> tapTempo(phraseTempoLabel, phraseTempoSlider));
        tempoRow.addView(phraseTap); phrasePane.addView(tempoRow); phrasePane.addView(phraseTempoSlider);
        // The label shows speedHalf / 2, so slider steps 0..9 read as 0.5 to 5.0.
        TextView speedLabel = txt(String.format(Locale.US, "Sensitivity · %.1f notes / 100 ms", speedHalf / 2.0), 14, MUTED); phrasePane.addView(speedLabel);
        SeekBar speed = new SeekBar(this); speed.setMax(9); speed.setProgress(Math.max(0, Math.min(9, speedHalf - 1)));
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean u) { speedHalf = p + 1; speedLabel.setText(String.format(Locale.US, "Sensitivity · %.1f notes / 100 ms", speedHalf / 2.0)); getPreferences(MODE_PRIVATE).edit().putInt("speed", speedHalf).apply(); } public void onStartTrackingTouch(SeekBar s) { } public void onStopTrackingTouch(SeekBar s) { } });
        phrasePane.addView(speed);
        LinearLayout phraseButtons = row();
        phraseStartButton = primary("Start listening"); phraseStartButton.setOnClickListener(v -> togglePhrase());
        // Copies the same three-space-separated text that phraseView shows.
        Button copy = secondary("Copy"); copy.setOnClickListener(v -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Swar phrase", phraseText())));
        // Clears the text and the current note but keeps listening. phraseBeatNext is left alone,
        // so beats continue on the existing grid.
        Button clear = secondary("New phrase"); clear.setOnClickListener(v -> { phrase.clear(); phraseNote = -999; phraseCandidate = -999; renderPhrase(); });
        phraseButtons.addView(phraseStartButton, new LinearLayout.LayoutParams(0, dp(48), 1)); phraseButtons.addView(copy); phraseButtons.addView(clear); phrasePane.addView(phraseButtons);

        LinearLayout metronomePane = column(); metronomePane.setVisibility(View.GONE); root.addView(metronomePane);
        TextView metronomeTitle = txt("Metronome", 22, TEXT); metronomeTitle.setTypeface(null, Typeface.BOLD); metronomePane.addView(metronomeTitle);
        addGap(metronomePane, 8); metronomePane.addView(txt("Choose a rhythm and follow the highlighted beats.", 14, MUTED)); addGap(metronomePane, 18);
        LinearLayout metronomeTempoRow = row(); metronomeTempoRow.setGravity(Gravity.CENTER_VERTICAL);
        metronomeTempoLabel = txt("Tempo · " + metronomeBpm + " BPM", 16, MINT);
        metronomeTempoRow.addView(metronomeTempoLabel, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button metronomeTap = secondary("Tap tempo"); metronomeTap.setOnClickListener(v -> tapTempo(metronomeTempoLabel, metronomeTempoSlider));
        metronomeTempoRow.addView(metronomeTap); metronomePane.addView(metronomeTempoRow);
        // Built after metronomeTap's listener, which reads this field only when tapped.
        metronomeTempoSlider = makeMetronomeTempoSlider(); metronomePane.addView(metronomeTempoSlider);
        addGap(metronomePane, 24); LinearLayout meterRow = row(); meterRow.setGravity(Gravity.CENTER_VERTICAL);
        meterRow.addView(txt("Time signature", 16, TEXT), new LinearLayout.LayoutParams(0, dp(50), 1));
        meterButton = secondary(METERS[meterIndex] + " ▾"); meterButton.setOnClickListener(v -> chooseMeter());
        meterRow.addView(meterButton); metronomePane.addView(meterRow); addGap(metronomePane, 20);
        beatSequencer = row(); metronomePane.addView(beatSequencer, new LinearLayout.LayoutParams(-1, dp(62)));
        rebuildBeatSequencer(); addGap(metronomePane, 12);
        TextView click = txt("First beat has a brighter, stronger click", 14, MUTED); click.setGravity(Gravity.CENTER); metronomePane.addView(click);
        metronomeBeatView = txt("Ready", 28, MINT); metronomeBeatView.setGravity(Gravity.CENTER); metronomePane.addView(metronomeBeatView, new LinearLayout.LayoutParams(-1, dp(90)));
        metronomeButton = primary("Start"); metronomeButton.setOnClickListener(v -> toggleMetronome()); metronomePane.addView(metronomeButton); addGap(metronomePane, 8);

        LinearLayout breathPane = column(); breathPane.setVisibility(View.GONE); root.addView(breathPane);
        TextView breathTitle = txt("Breath · sustained note", 20, TEXT); breathTitle.setTypeface(null, Typeface.BOLD); breathPane.addView(breathTitle); addGap(breathPane, 6);
        breathPane.addView(txt("Start a test, then sustain one comfortable note. Timing stops when the sound ends.", 14, MUTED)); addGap(breathPane, 16);
        breathTimer = txt("0.00 s", 38, MINT); breathTimer.setGravity(Gravity.CENTER); breathPane.addView(breathTimer, new LinearLayout.LayoutParams(-1, dp(78)));
        breathStartButton = primary("Start breath test"); breathStartButton.setOnClickListener(v -> toggleBreath()); breathPane.addView(breathStartButton); addGap(breathPane, 12);
        LinearLayout bestRow = row(); breathBestView = txt("Personal best · " + fmt(breathBest) + " s", 17, TEXT); bestRow.addView(breathBestView, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Clears only the best time; the list of recent records is kept.
        Button reset = secondary("Reset best"); reset.setOnClickListener(v -> { breathBest = 0; getPreferences(MODE_PRIVATE).edit().putFloat("breathBest", 0).apply(); renderBreath(); }); bestRow.addView(reset); breathPane.addView(bestRow); addGap(breathPane, 8);
        breathRecordsView = txt("Last 10 records\nNo records yet", 15, MUTED); breathRecordsView.setPadding(dp(12), dp(12), dp(12), dp(12)); breathRecordsView.setBackgroundColor(CARD); breathPane.addView(breathRecordsView, new LinearLayout.LayoutParams(-1, -2));

        // Pane indices are tuner 0, phrase 1, breath 2 and metronome 3, matching the mode checks
        // in onAudioFrame. The tab row shows Metro before Breath, so row order differs from index
        // order.
        tunerTab.setOnClickListener(v -> showPane(0, tunerPane, phrasePane, breathPane, metronomePane));
        phraseTab.setOnClickListener(v -> showPane(1, tunerPane, phrasePane, breathPane, metronomePane));
        breathTab.setOnClickListener(v -> showPane(2, tunerPane, phrasePane, breathPane, metronomePane));
        metronomeTab.setOnClickListener(v -> showPane(3, tunerPane, phrasePane, breathPane, metronomePane));
        renderBreath();
    }

    /**
     * Switching to a different pane discards tap-tempo progress, because phrase and metronome taps
     * share lastTempoTapAt and tempoIntervals. Listening flags are left as they are, so a phrase
     * or breath test pauses while another pane is shown. On return to Phrase, capturePhraseBeat
     * fills every missed beat at once, as rests unless a note was heard in the last 180 ms.
     */
    private void showPane(int selected, View tuner, View phrase, View breath, View metronome) {
        if (mode != selected) { lastTempoTapAt = 0; tempoIntervals.clear(); }
        mode = selected; tuner.setVisibility(selected == 0 ? View.VISIBLE : View.GONE);
        phrase.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);
        breath.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
        metronome.setVisibility(selected == 3 ? View.VISIBLE : View.GONE);
        tunerTab.setTextColor(selected == 0 ? MINT : TEXT); phraseTab.setTextColor(selected == 1 ? MINT : TEXT);
        breathTab.setTextColor(selected == 2 ? MINT : TEXT); metronomeTab.setTextColor(selected == 3 ? MINT : TEXT);
    }

    /**
     * Slider steps 0..450 are BPM minus 50, covering 50..500. Changes from tapTempo arrive with
     * fromUser false and are not saved here, because tapTempo saves them itself.
     */
    private SeekBar makeTempoSlider(TextView label, String contentDescription) {
        SeekBar slider = new SeekBar(this); slider.setMax(450); slider.setContentDescription(contentDescription);
        slider.setProgress(phraseBpm - 50);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean u) { phraseBpm = p + 50; label.setText("Tempo · " + phraseBpm + " BPM"); if (u) getPreferences(MODE_PRIVATE).edit().putInt("phraseBpm", phraseBpm).apply(); } public void onStartTrackingTouch(SeekBar s) { } public void onStopTrackingTouch(SeekBar s) { } });
        return slider;
    }

    // Every rate is beats per minute: 20 BPM means one beat every three seconds.
    private SeekBar makeMetronomeTempoSlider() {
        // Steps 0..590 are BPM minus 10, covering 10..600. A change while running replaces the
        // pending beat through rescheduleMetronome, so the new interval counts from the moment of
        // the change.
        SeekBar slider = new SeekBar(this); slider.setMax(590);
        slider.setContentDescription("Metronome tempo, 10 to 600 beats per minute");
        slider.setProgress(metronomeBpm - 10);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                metronomeBpm = p + 10; metronomeTempoLabel.setText("Tempo · " + metronomeBpm + " BPM");
                if (u) getPreferences(MODE_PRIVATE).edit().putInt("metronomeBpm", metronomeBpm).apply();
                if (metronomeRunning) rescheduleMetronome();
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        }); return slider;
    }

    private Button tab(String text, int m) { Button b = secondary(text); b.setTextSize(12); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(5), 0, dp(5), 0); return b; }
    private String notationName() { return new String[]{"Hindustani", "Carnatic", "Western"}[notation]; }
    private String displayName() { return displayMode == 0 ? "Needle" : "Wave"; }
    /**
     * Rounds the semitones above 130.8128 Hz and wraps them to a pitch class. For example, 240 Hz
     * gives 12·log2(1.8347) ≈ 10.51, which rounds to 11, "B".
     */
    private String baseLabel() { int midi = (int) Math.round(12 * Math.log(saHz / 130.8128) / Math.log(2)); return WEST[Math.floorMod(midi, 12)] + " · " + saHz + " Hz"; }
    private String[] noteNames() { return notation == 1 ? CARN : notation == 2 ? WEST : HIND; }
    /**
     * Saves the choice, relabels the button and redraws the last pitch if one has been detected.
     */
    private void showNotationChooser() { new AlertDialog.Builder(this).setTitle("Notation").setSingleChoiceItems(new String[]{"Hindustani", "Carnatic", "Western"}, notation, (d, which) -> { notation = which; getPreferences(MODE_PRIVATE).edit().putInt("notation", which).apply(); notationButton.setText("NOTATION\n" + notationName() + "  ▾"); if (lastHz > 0) showPitch(lastHz, lastRms); d.dismiss(); }).setNegativeButton("Cancel", null).show(); }
    /**
     * Shows or hides the needle meter and redraws the history, which adds the ±10-cent band in
     * Wave mode.
     */
    private void showDisplayChooser() { new AlertDialog.Builder(this).setTitle("Display").setSingleChoiceItems(new String[]{"Needle", "Wave"}, displayMode, (d, which) -> { displayMode = which; getPreferences(MODE_PRIVATE).edit().putInt("displayMode", which).apply(); displayButton.setText("DISPLAY\n" + displayName() + "  ▾"); meterView.setVisibility(which == 0 ? View.VISIBLE : View.GONE); historyView.invalidate(); d.dismiss(); }).setNegativeButton("Cancel", null).show(); }

    private void showScaleChooser() {
        String[] labels = new String[PRESET_HZ.length + 1];
        // Uses MIDI numbering with 69 at 440 Hz. For example, 131 Hz gives 69 + 12·log2(0.2977) ≈
        // 48.02, which rounds to 48, "C".
        for (int i = 0; i < PRESET_HZ.length; i++) { int midi = (int) Math.round(69 + 12 * Math.log(PRESET_HZ[i] / 440.0) / Math.log(2)); labels[i] = WEST[Math.floorMod(midi, 12)] + " · " + PRESET_HZ[i] + " Hz"; }
        labels[PRESET_HZ.length] = "Custom";
        // The extra last item opens a number entry instead of picking a preset.
        new AlertDialog.Builder(this).setTitle("Base Sa").setItems(labels, (dialog, which) -> { if (which < PRESET_HZ.length) setSa(PRESET_HZ[which]); else customSa(); }).show();
    }

    private void customSa() {
        EditText edit = new EditText(this); edit.setInputType(InputType.TYPE_CLASS_NUMBER); edit.setText(Integer.toString(saHz));
        // Empty, non-numeric or int-overflowing input is ignored. setSa clamps other values to
        // 55..880, so 1000 becomes 880.
        new AlertDialog.Builder(this).setTitle("Base Sa frequency · Hz").setView(edit).setPositiveButton("Set", (d, w) -> { try { setSa(Integer.parseInt(edit.getText().toString())); } catch (NumberFormatException ignored) { } }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Clamps, saves and relabels, then re-evaluates the last pitch against the new Sa so the note
     * name and cents change at once.
     */
    private void setSa(int hz) { saHz = Math.max(55, Math.min(880, hz)); getPreferences(MODE_PRIVATE).edit().putInt("sa", saHz).apply(); baseButton.setText("BASE SA\n" + baseLabel() + "  ▾"); saFrequencyView.setText(saHz + " Hz"); if (lastHz > 0) showPitch(lastHz, lastRms); }

    /**
     * Each toggle first checks membership.allowed(). Starting or stopping clears the current note,
     * the candidate and the beat grid, so the first beat of a new run waits for a held note.
     */
    private void togglePhrase() {
        if (!membership.allowed()) { membership.limit(); return; }
        phraseListening = !phraseListening; phraseNote = -999; phraseBeatNext = 0; resetPhraseCandidate(); phraseStartButton.setText(phraseListening ? "Stop listening" : "Start listening");
        phraseState.setText(phraseListening ? "Listening · one swara per beat" : "Ready");
        if (phraseListening) phraseLastAt = 0;
    }

    /**
     * A new meter restarts counting at beat 1. If the clicks are loaded and running, the pending
     * beat is cancelled and the downbeat plays at once.
     */
    private void chooseMeter() {
        new AlertDialog.Builder(this).setTitle("Time signature").setSingleChoiceItems(METERS, meterIndex, (d, which) -> {
            meterIndex = which; getPreferences(MODE_PRIVATE).edit().putInt("meterIndex", which).apply();
            meterButton.setText(METERS[which] + " ▾"); metronomeBeat = 0; activeBeat = -1; rebuildBeatSequencer();
            if (metronomeRunning && soundsLoaded == 2) { ui.removeCallbacks(metronomeTickTask); nextMetronomeAt = SystemClock.uptimeMillis(); playMetronomeBeat(); }
            d.dismiss(); }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Makes one numbered light per beat of the chosen meter, replacing the previous views and the
     * list that tracks them.
     */
    private void rebuildBeatSequencer() {
        beatSequencer.removeAllViews(); beatLights.clear();
        for (int i = 0; i < BEAT_COUNTS[meterIndex]; i++) {
            TextView beat = txt(Integer.toString(i + 1), 22, TEXT); beat.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
            p.setMargins(dp(3), 0, dp(3), 0); beatSequencer.addView(beat, p); beatLights.add(beat);
        }
        updateBeatSequencer();
    }

    /**
     * Restyles every light. The active one is filled, amber for beat 1 and mint otherwise; beat 1
     * always has an amber outline; content descriptions name the playing beat.
     */
    private void updateBeatSequencer() {
        for (int i = 0; i < beatLights.size(); i++) {
            TextView beat = beatLights.get(i); boolean active = i == activeBeat;
            GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(16));
            shape.setColor(active ? (i == 0 ? Color.rgb(255, 206, 122) : MINT) : CARD);
            shape.setStroke(dp(active ? 2 : 1), i == 0 ? Color.rgb(255, 206, 122) : LINE);
            beat.setBackground(shape); beat.setTextColor(active ? BG : TEXT);
            beat.setContentDescription("Beat " + (i + 1) + (active ? ", playing" : ""));
        }
    }

    /**
     * Builds a 50 ms mono 16-bit PCM WAV at 44.1 kHz in memory and writes it to the cache
     * directory for SoundPool.load. The 2,205 samples make a 4,410-byte data chunk after the
     * 44-byte header.
     */
    private File createMetronomeClick(boolean accent) throws IOException {
        int rate = 44100, samples = rate * 50 / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Chunk tags are written little-endian, so their bytes read "RIFF", "WAVE", "fmt " and "data".
        wav.putInt(0x46464952).putInt(36 + samples * 2).putInt(0x45564157).putInt(0x20746D66).putInt(16);
        // fmt chunk fields: format 1 (PCM), one channel, the sample rate, byte rate rate·2, block
        // align 2 and 16 bits per sample.
        wav.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        // Data chunk length in bytes; the RIFF size written above is this plus 36.
        wav.putInt(0x61746164).putInt(samples * 2);
        // The accent click is pitched higher, 1,800 Hz against 1,050 Hz.
        double tone = accent ? 1_800 : 1_050;
        for (int i = 0; i < samples; i++) {
            double seconds = (double) i / rate;
            // A linear attack over 44 samples, about 1 ms, then exponential decay at 110 per
            // second. By the last sample at 50 ms the level is exp(-5.5) ≈ 0.004.
            double envelope = Math.min(1, i / 44.0) * Math.exp(-seconds * 110);
            // The weights sum to 1, so |overtone| ≤ 1 and the 28,000 peak fits a signed short
            // without wrapping.
            double overtone = Math.sin(2 * Math.PI * tone * seconds) * 0.8 + Math.sin(2 * Math.PI * tone * 1.47 * seconds) * 0.2;
            wav.putShort((short) (28_000 * envelope * overtone));
        }
        // Fixed names, so each start overwrites the files from the last one.
        File file = new File(getCacheDir(), accent ? "metro-accent.wav" : "metro-click.wav");
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(wav.array()); }
        return file;
    }

    /**
     * Starting creates a fresh SoundPool and queues both clicks; beats begin only in the load
     * callback, once both have loaded. A failure here, or a non-zero load status later, stops the
     * metronome and shows a toast.
     */
    private void toggleMetronome() {
        if (metronomeRunning) { stopMetronome(); return; }
        if (!membership.allowed()) { membership.limit(); return; }
        try {
            metronomeRunning = true; metronomeBeat = 0; soundsLoaded = 0;
            metronomeButton.setText("Stop"); metronomeBeatView.setText("Preparing…");
            metronomeSounds = new SoundPool.Builder().setMaxStreams(2)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            metronomeSounds.setOnLoadCompleteListener((pool, sampleId, status) -> ui.post(() -> {
                // Ignores callbacks from a pool that has since been released or replaced, and any
                // that arrive after stopping.
                if (pool != metronomeSounds || !metronomeRunning) return;
                if (status != 0) { stopMetronome(); Toast.makeText(this, "Could not load metronome sound", Toast.LENGTH_SHORT).show(); return; }
                soundsLoaded++;
                // The second successful load sets the clock to now and plays the first beat.
                if (soundsLoaded == 2) { nextMetronomeAt = SystemClock.uptimeMillis(); playMetronomeBeat(); }
            }));
            accentSound = metronomeSounds.load(createMetronomeClick(true).getAbsolutePath(), 1);
            regularSound = metronomeSounds.load(createMetronomeClick(false).getAbsolutePath(), 1);
            // load returns 0 when a sound could not be queued.
            if (accentSound == 0 || regularSound == 0) throw new IOException("Sound loading failed");
        } catch (IOException | RuntimeException e) { stopMetronome(); Toast.makeText(this, "Could not start metronome audio", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Runs on the main thread through ui. Beat 0 of each bar plays the accent at full volume and
     * the others play the regular click at 0.72; metronomeBeat then wraps at the beats per bar, so
     * 3/4 goes 0, 1, 2, 0.
     */
    private void playMetronomeBeat() {
        if (!metronomeRunning || metronomeSounds == null || soundsLoaded != 2) return;
        activeBeat = metronomeBeat; boolean accent = metronomeBeat == 0;
        metronomeSounds.play(accent ? accentSound : regularSound, accent ? 1f : 0.72f, accent ? 1f : 0.72f, 1, 0, 1);
        metronomeBeatView.setText("Beat " + (activeBeat + 1) + " / " + BEAT_COUNTS[meterIndex]); updateBeatSequencer(); metronomeBeat = (metronomeBeat + 1) % BEAT_COUNTS[meterIndex];

        // Schedule from the previous beat instead of from "now", so late
        // callbacks do not drift the tempo; restart from now if already behind.
        long intervalMs = Math.max(100, 60_000 / metronomeBpm);
        // For example, 150 BPM gives 400 ms, so a beat due at 1,000 is followed by one at 1,400;
        // if now is already 1,500, the next lands at 1,900 instead. The 100 ms floor equals the
        // interval at the 600 BPM maximum.
        long now = SystemClock.uptimeMillis(); nextMetronomeAt += intervalMs;
        if (nextMetronomeAt <= now) nextMetronomeAt = now + intervalMs;
        ui.postAtTime(metronomeTickTask, nextMetronomeAt);
    }

    private void rescheduleMetronome() {
        // Replace the pending beat with one at the new interval from now.
        ui.removeCallbacks(metronomeTickTask);
        // Before both clicks load there is no beat to move; the load callback starts the first
        // one.
        if (!metronomeRunning || soundsLoaded != 2) return;
        nextMetronomeAt = SystemClock.uptimeMillis() + Math.max(100, 60_000 / metronomeBpm);
        ui.postAtTime(metronomeTickTask, nextMetronomeAt);
    }

    /**
     * Releasing the pool also makes any late load callback fail its pool check. The view null
     * checks let this run before buildUi has created those views.
     */
    private void stopMetronome() {
        metronomeRunning = false; ui.removeCallbacks(metronomeTickTask);
        if (metronomeSounds != null) { metronomeSounds.release(); metronomeSounds = null; }
        soundsLoaded = 0;
        activeBeat = -1; if (beatSequencer != null) updateBeatSequencer(); if (metronomeButton != null) metronomeButton.setText("Start"); if (metronomeBeatView != null) metronomeBeatView.setText("Ready");
    }

    /**
     * Which slider is passed picks the target tempo and its range: 10..600 BPM for the metronome,
     * 50..500 for phrase. The new tempo is the average of up to four recent intervals and is saved
     * directly.
     */
    private void tapTempo(TextView valueView, SeekBar slider) {
        boolean metro = slider == metronomeTempoSlider;
        int minBpm = metro ? 10 : 50, maxBpm = metro ? 600 : 500;
        long now = SystemClock.uptimeMillis();
        // The first tap, and the first after a pane change, only starts the timer.
        if (lastTempoTapAt == 0) { lastTempoTapAt = now; tempoIntervals.clear(); Toast.makeText(this, "Tap again in rhythm to set tempo", Toast.LENGTH_SHORT).show(); return; }
        long interval = now - lastTempoTapAt; lastTempoTapAt = now;
        // Intervals outside the range drop the collected intervals: under 100 ms or over 6,000 ms
        // for the metronome, and 120..1,200 ms for phrase. This tap still becomes the new
        // reference.
        if (interval < 60_000 / maxBpm || interval > 60_000 / minBpm) { tempoIntervals.clear(); Toast.makeText(this, "Tap between " + minBpm + " and " + maxBpm + " BPM", Toast.LENGTH_SHORT).show(); return; }
        tempoIntervals.add(interval); while (tempoIntervals.size() > 4) tempoIntervals.remove(0);
        double averageInterval = 0; for (long value : tempoIntervals) averageInterval += value;
        // For example, intervals of 500, 520, 480 and 500 ms sum to 2,000, giving 60,000·4 / 2,000
        // = 120 BPM.
        int bpm = Math.max(minBpm, Math.min(maxBpm, (int) Math.round(60_000.0 * tempoIntervals.size() / averageInterval)));
        if (metro) metronomeBpm = bpm; else phraseBpm = bpm;
        // If the progress changes, the slider listener fires with fromUser false; it updates the
        // field and label and leaves saving to the line below.
        slider.setProgress(bpm - minBpm);
        valueView.setText("Tempo · " + bpm + " BPM");
        getPreferences(MODE_PRIVATE).edit().putInt(metro ? "metronomeBpm" : "phraseBpm", bpm).apply();
        if (metro && metronomeRunning) rescheduleMetronome();
    }

    /**
     * From idle it arms the test. From armed or measuring it stops, first recording any running
     * measurement through finishBreath.
     */
    private void toggleBreath() {
        if (!membership.allowed()) { membership.limit(); return; }
        if (!breathArmed && !breathMeasuring) { breathArmed = true; breathTimer.setText("Waiting for sound…"); breathStartButton.setText("Stop listening"); return; }
        if (breathMeasuring) finishBreath();
        // Runs after finishBreath so this idle text replaces the result finishBreath showed.
        breathArmed = breathMeasuring = false; breathStartButton.setText("Start breath test"); breathTimer.setText("Ready when you are");
    }

    private void startAudio() {
        if (!membership.allowed()) { membership.limit(); return; }
        // Only one capture thread runs at a time. onCreate and onResume both call this, and the
        // second call returns here while the first thread is alive.
        // A thread left from an earlier start ends after its current read, and the new one waits
        // for it to release its recorder.
        if (!audioRunning.compareAndSet(false, true)) return;
        Thread previous = audioThread;
        Thread thread = new Thread(() -> { try { if (previous != null) previous.join(); } catch (InterruptedException ignored) { } audioLoop(); }, "SwarAudioRecord");
        // audioThread is set before start, so the new loop's identity check passes on its first
        // pass and any older loop sees that it has been replaced.
        audioThread = thread; thread.setPriority(Thread.MAX_PRIORITY); thread.start();
    }

    /**
     * Only clears the flag. audioLoop notices after its current blocking read returns, then stops
     * and releases its recorder.
     */
    private void stopAudio() { audioRunning.set(false); }

    /**
     * Returns a recorder that is already recording, or throws with the last source's error as the
     * cause. Each failed candidate is released before the next source is tried; bytes is the
     * buffer size in bytes.
     */
    private AudioRecord openAudioRecord(int bytes) {
        // Prefer the unprocessed source when supported, then fall back to
        // VOICE_RECOGNITION and finally MIC.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean supportsUnprocessed = audioManager != null && "true".equalsIgnoreCase(
                audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
        int[] sources = supportsUnprocessed
                ? new int[]{MediaRecorder.AudioSource.UNPROCESSED,
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        MediaRecorder.AudioSource.MIC}
                : new int[]{MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        MediaRecorder.AudioSource.MIC};

        Exception lastError = null;
        for (int source : sources) {
            AudioRecord candidate = null;
            try {
                candidate = new AudioRecord(source, RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes);
                if (candidate.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("Audio input is not available");
                }
                candidate.startRecording();
                if (candidate.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("Android did not start microphone recording");
                }
                return candidate;
            } catch (Exception e) {
                // Remember the failure and try the next source.
                lastError = e;
                if (candidate != null) candidate.release();
            }
        }
        throw new IllegalStateException("Could not start microphone audio. " +
                "Check microphone permission and close other apps using it.", lastError);
    }

    private void audioLoop() {
        AudioRecord recorder = null;
        try {
                int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // Buffer size in bytes: the larger of WINDOW·2 bytes (4,096 16-bit samples) and
                // twice the platform minimum. A non-positive minimum, which signals an error,
                // falls back to WINDOW·2.
                recorder = openAudioRecord(Math.max(WINDOW * 2, min > 0 ? min * 2 : WINDOW * 2));

                // A successful open hides any earlier error card. View updates go through ui.post
                // because this code runs on the capture thread.
                ui.post(() -> {
                    if (microphoneCard != null) microphoneCard.setVisibility(View.GONE);
                    if (statusView != null) statusView.setText("LISTENING · ON DEVICE");
                });
                // ring keeps the newest WINDOW samples, with write as the next slot. filled counts
                // up to WINDOW during warm-up, and fresh counts samples since the last analysis.
                short[] block = new short[HOP]; float[] ring = new float[WINDOW]; int write = 0, filled = 0, fresh = 0; double energy;
                // The loop also ends when a newer startAudio has replaced this thread in
                // audioThread.
                while (audioRunning.get() && audioThread == Thread.currentThread()) {
                    int read = recorder.read(block, 0, block.length, AudioRecord.READ_BLOCKING);
                    // A negative read is an error unless audio was stopped meanwhile.
                    if (read < 0) {
                        if (!audioRunning.get()) break;
                        throw new IllegalStateException("Microphone input stopped (" + read + ")");
                    }
                    if (read == 0) continue;
                    energy = 0;
                    for (int i = 0; i < read; i++) {
                        // Scales 16-bit samples to about -1..1.
                        float sample = block[i] / 32768f;
                        ring[write] = sample; write = (write + 1) % WINDOW;
                        if (filled < WINDOW) filled++;
                        // energy sums only this block, so the rms below reflects the latest read,
                        // not the whole window.
                        energy += sample * sample;
                    }
                    fresh += read;
                    // The first estimate waits until 4,096 samples have arrived; after that each
                    // block of at least HOP samples triggers one.
                    if (filled == WINDOW && fresh >= HOP) {
                        float[] window = new float[WINDOW];
                        // Copies the ring oldest first, starting at write, which is the slot about
                        // to be overwritten.
                        for (int i = 0; i < WINDOW; i++) window[i] = ring[(write + i) % WINDOW];
                        double rms = Math.sqrt(energy / Math.max(1, read));
                        // Blocks with RMS at or below 0.00025 skip detection and report 0 Hz,
                        // which onAudioFrame treats as silence.
                        double hz = rms > 0.00025 ? detect(window) : 0;
                        // Each post captures this frame's hz and rms; all UI work happens in
                        // onAudioFrame on the main thread.
                        ui.post(() -> onAudioFrame(hz, rms));
                        fresh = 0;
                    }
                }
        } catch (Exception e) {
            // Show the failure and offer a retry instead of crashing.
            if (audioRunning.get()) {
                String error = e.getMessage() == null ? "Microphone is busy or unavailable" : e.getMessage();
                ui.post(() -> {
                    if (microphoneCard != null) microphoneCard.setVisibility(View.VISIBLE);
                    if (micHelpView != null) micHelpView.setText(error + ". Close other apps using the microphone, then tap retry.");
                    if (statusView != null) statusView.setText("Microphone unavailable · tap Enable microphone to retry");
                });
            }
        } finally {
            if (recorder != null) {
                try {
                    // Stops only a recorder that is still recording and ignores errors there, so
                    // release still runs.
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop();
                } catch (Exception ignored) { }
                recorder.release();
            }
            // Clearing the flag last lets a later startAudio begin a new thread, including after a
            // failure. A thread that a newer one has replaced leaves the flag to that one.
            if (audioThread == Thread.currentThread()) audioRunning.set(false);
        }
    }

    /**
     * Averages each group of 4 input samples into one, giving 1,024 samples at 12,000 Hz, and
     * removes the mean. It then searches lags 5..400, which covers pitches from 2,400 Hz down to
     * 30 Hz. It returns Hz, or 0 when the window is too quiet or no lag is periodic enough.
     */
    private double detect(float[] x) {
        // With these constants, minLag = max(4, 5) = 5 and maxLag = min(400, 512) = 400.
        int rate = RATE / 4, window = x.length / 4, minLag = Math.max(rate / 3_000, rate / 2_400), maxLag = Math.min(rate / 30, window / 2);
        double mean = 0; for (int i = 0; i < window; i++) mean += (x[i * 4] + x[i * 4 + 1] + x[i * 4 + 2] + x[i * 4 + 3]) / 4;
        mean /= window; double[] y = new double[window]; double total = 0;
        for (int i = 0; i < window; i++) { y[i] = ((x[i * 4] + x[i * 4 + 1] + x[i * 4 + 2] + x[i * 4 + 3]) / 4) - mean; total += y[i] * y[i]; }
        // If the averaged, mean-removed signal has total energy below 0.00012, there is no pitch.
        if (total < 0.00012) return 0;

        // YIN-style cumulative mean normalised difference. The first dip below
        // the threshold (followed down to its local minimum) is taken as the period.
        double[] cmnd = new double[maxLag + 1]; double running = 0;
        // The work grows with maxLag times window, about 400 × 1,024 products per frame on the
        // capture thread.
        for (int lag = 1; lag <= maxLag; lag++) {
            double difference = 0;
            for (int i = 0; i < window - lag; i++) { double delta = y[i] - y[i + lag]; difference += delta * delta; }
            // Each difference is scaled by lag over the running sum. While that sum is still near
            // zero the value is set to 1, which is above both thresholds and is never chosen.
            running += difference; cmnd[lag] = running < 1e-12 ? 1 : difference * lag / running;
        }
        int best = -1;
        for (int lag = minLag; lag <= maxLag; lag++) {
            if (cmnd[lag] < 0.18) { best = lag; while (best < maxLag && cmnd[best + 1] < cmnd[best]) best++; break; }
        }
        // With no dip under 0.18, it falls back to the lowest value under 0.36 anywhere in range,
        // and otherwise reports no pitch.
        if (best < 0) {
            double minimum = 0.36; for (int lag = minLag; lag <= maxLag; lag++) if (cmnd[lag] < minimum) { minimum = cmnd[lag]; best = lag; }
            if (best < 0) return 0;
        }
        double offset = 0;
        // A parabola through the two neighbours refines the lag to a fraction. This is skipped at
        // the range ends, where one neighbour lies outside the searched lags.
        if (best > minLag && best < maxLag) {
            double a = cmnd[best - 1], b = cmnd[best], c = cmnd[best + 1], denominator = a - 2 * b + c;
            if (Math.abs(denominator) > 1e-9) offset = (a - c) * 0.5 / denominator;
        }
        // For example, best 50 with no offset gives 12,000 / 50 = 240 Hz.
        return rate / (best + offset);
    }

    /**
     * Main-thread handler for each analysis frame. Voiced frames (hz > 0) update the tuner and
     * feed the phrase or breath logic of the visible pane. Unvoiced frames drive the timeouts: a
     * phrase note is dropped after 180 ms, a breath measurement ends after 320 ms, and the tuner
     * shows waiting after 250 ms.
     */
    private void onAudioFrame(double hz, double rms) {
        long now = System.currentTimeMillis(); lastRms = rms;
        if (hz > 0) { lastHz = hz; lastSoundAt = now; showPitch(hz, rms); if (mode == 1 && phraseListening) processPhrase(hz, now); if (mode == 2 && breathArmed) processBreathSound(now); }
        else {
            if (mode == 1 && phraseListening && phraseNote != -999 && now - phraseLastAt > 180) { phraseNote = -999; phraseStart = 0; resetPhraseCandidate(); }
            if (mode == 2 && breathMeasuring && now - breathLastAt > 320) finishBreath();
            if (mode == 0 && now - lastSoundAt > 250) statusView.setText("LISTENING · WAITING FOR SOUND");
        }
        // Runs on every frame, voiced or not, so beats keep landing on the grid and rests are
        // written as "·".
        if (mode == 1 && phraseListening) capturePhraseBeat(now);
        // The timer shows time since the start. finishBreath instead measures only to the last
        // voiced frame.
        if (mode == 2 && breathMeasuring) { if (hz > 0) breathLastAt = now; breathTimer.setText(fmt((now - breathStart) / 1_000.0) + " s"); }
        // History takes smoothCents only for voiced frames, together with the note text shown at
        // that moment. At about 47 frames a second, 110 entries span roughly 2.3 s.
        history.add(hz > 0 ? smoothCents : Double.NaN); historyNotes.add(hz > 0 ? noteView.getText().toString() : ""); while (history.size() > 110) { history.remove(0); historyNotes.remove(0); } historyView.invalidate();
    }

    private void processBreathSound(long now) {
        // Any detected pitch starts the timer; onAudioFrame ends it after
        // 320 ms without one.
        if (!breathMeasuring) { breathMeasuring = true; breathStart = now; breathLastAt = now; breathTimer.setText("0.00 s · Listening"); return; }
        breathLastAt = now;
    }

    /**
     * The duration ends at the last voiced frame, so the closing silence is not counted. Results
     * under 0.25 s are dropped. Others go to the front of the list, which keeps 10, and may raise
     * the saved best. If the test is still armed, the display returns to waiting for the next
     * note.
     */
    private void finishBreath() {
        if (!breathMeasuring) return;
        double seconds = Math.max(0, (breathLastAt - breathStart) / 1_000.0);
        breathMeasuring = false;
        if (seconds >= 0.25) { breathRecords.add(0, seconds); while (breathRecords.size() > 10) breathRecords.remove(breathRecords.size() - 1); breathBest = Math.max(breathBest, seconds); getPreferences(MODE_PRIVATE).edit().putFloat("breathBest", (float) breathBest).apply(); saveBreath(); }
        breathTimer.setText(breathArmed ? "Waiting for sound…" : fmt(seconds) + " s"); breathStartButton.setText(breathArmed ? "Stop listening" : "Start breath test"); renderBreath();
    }

    /**
     * target is the signed distance in cents from the nearest semitone above Sa, so it lies within
     * about ±50. For example, 247 Hz with Sa 240 is step 0 and 1200·log2(247/240) ≈ +49.8 cents.
     */
    private void showPitch(double hz, double rms) {
        int current = relativeStep(hz);
        double target = 1200 * Math.log(hz / (saHz * Math.pow(2, current / 12.0))) / Math.log(2);
        // Exponential smoothing scaled by elapsed time, so the chosen response
        // time does not depend on how often frames arrive.
        long now = System.currentTimeMillis();
        boolean first = lastPitchUiAt == 0;
        double elapsed = first ? 0.045 : Math.min(0.15, Math.max(0.001, (now - lastPitchUiAt) / 1_000.0));
        lastPitchUiAt = now;
        // Each update closes 1 − exp(−elapsed/τ) of the gap; 21 ms after the last frame with τ =
        // 400 ms, that is about 5%. Because elapsed is capped at 150 ms, at most about 31% is
        // closed after a pause.
        if (first) smoothCents = target; else smoothCents += (target - smoothCents) * (1 - Math.exp(-elapsed / (responseMs / 1_000.0)));
        updateSwaraDisplay(current);
        frequencyView.setText(String.format(Locale.US, "%.1f Hz", hz)); centsView.setText(String.format(Locale.US, "%+.0f cents", smoothCents));
        // RMS under 0.008 still counts as a note but is labelled quiet.
        statusView.setText(rms < 0.008 ? "LISTENING · QUIET NOTE" : "LISTENING · NOTE DETECTED"); meterView.setCents(smoothCents);
    }

    /**
     * For example, 360 Hz over Sa 240 is 12·log2(1.5) ≈ 7.02, step 7, which is Pa. Steps can be
     * negative or above 11, and callers wrap them.
     */
    private int relativeStep(double hz) { return (int) Math.round(12 * Math.log(hz / saHz) / Math.log(2)); }
    /**
     * Western names add the step to Sa's own pitch class. Sa 240 Hz is MIDI 59, B, so step 7 gives
     * 66 mod 12 = 6, "F♯". The other notations index by the wrapped step alone.
     */
    private String swaraForStep(int step) { int lower = Math.floorMod(step, 12); if (notation == 2) { int midi = (int) Math.round(69 + 12 * Math.log(saHz / 440.0) / Math.log(2)); return WEST[Math.floorMod(midi + step, 12)]; } return noteNames()[lower]; }
    /**
     * The full swara name line shows only in Hindustani notation.
     */
    private void updateSwaraDisplay(int step) { noteView.setText(swaraForStep(step)); if (notation == 0) { noteDetailView.setText(HIND_FULL[Math.floorMod(step, 12)]); noteDetailView.setVisibility(View.VISIBLE); } else noteDetailView.setVisibility(View.GONE); }

    private void resetPhraseCandidate() { phraseCandidate = -999; phraseCandidateAt = 0; phraseCandidateLastHz = 0; phraseCandidateTravelCents = 0; }

    private void beginPhraseCandidate(int step, double hz, long now) { phraseCandidate = step; phraseCandidateAt = now; phraseCandidateLastHz = hz; phraseCandidateTravelCents = 0; }

    private boolean phraseCandidateStable(double hz, long now) {
        // A candidate whose pitch has wandered more than 85 cents in total is
        // restarted instead of accepted.
        phraseCandidateTravelCents += Math.abs(1200 * Math.log(hz / phraseCandidateLastHz) / Math.log(2));
        phraseCandidateLastHz = hz;
        // The minimum hold is max(100, 200 / speedHalf) ms: 200 ms at speedHalf 1 and 100 ms for
        // every higher value. Travel is added before this check, so early wobble still counts.
        if (now - phraseCandidateAt < Math.max(100, 200 / speedHalf)) return false;
        // The restart keeps the same step but resets the clock and the travel, so a wandering
        // pitch must hold steady again from now.
        if (phraseCandidateTravelCents > 85) { beginPhraseCandidate(phraseCandidate, hz, now); return false; }
        return true;
    }

    /**
     * Steps wrap to 0..11, so the same swara in another octave counts as the same note. A frame
     * matching the current note refreshes it and drops any candidate. A different step becomes a
     * candidate and replaces the current note only once phraseCandidateStable accepts it, with the
     * new note's start set back to when the candidate began.
     */
    private void processPhrase(double hz, long now) {
        int step = Math.floorMod(relativeStep(hz), 12);
        if (phraseNote != -999 && step == phraseNote) { phraseLastAt = now; resetPhraseCandidate(); return; }

        // A different note must hold steadily before it replaces the current one.
        if (phraseCandidate != step) { beginPhraseCandidate(step, hz, now); return; }
        if (!phraseCandidateStable(hz, now)) return;

        if (phraseNote != -999) {
            // The old note is taken to have ended when the candidate started.
            phraseLastAt = phraseCandidateAt;
            finishPhraseNote();
        }

        phraseNote = step; phraseStart = phraseCandidateAt; phraseLastAt = now; resetPhraseCandidate();
    }

    /**
     * Short symbols for the phrase text. Western matches swaraForStep's absolute names; Carnatic
     * and Hindustani use one-letter forms with the same subscripts and marks.
     */
    private String phraseSymbol(int step) { int lower = Math.floorMod(step, 12); if (notation == 2) { int midi = (int) Math.round(69 + 12 * Math.log(saHz / 440.0) / Math.log(2)); return WEST[Math.floorMod(midi + step, 12)]; } return notation == 1 ? new String[]{"S", "R₁", "R₂", "G₂", "G₃", "M₁", "M₂", "P", "D₁", "D₂", "N₂", "N₃"}[lower] : new String[]{"S", "R̲", "R", "G̲", "G", "M", "M̍", "P", "D̲", "D", "N̲", "N"}[lower]; }

    private void finishPhraseNote() { phraseNote = -999; phraseStart = 0; resetPhraseCandidate(); }

    /**
     * Called on every frame while the phrase pane is listening. It writes one symbol for each beat
     * that has come due on a grid of 60,000 / phraseBpm ms, and stops listening at 2,000 symbols.
     */
    private void capturePhraseBeat(long now) {
        if (!phraseListening || phrase.size() >= 2_000) return;
        if (phraseBeatNext == 0) {
            // The first beat is taken as soon as a note is held; later beats
            // follow the tempo grid from there.
            if (phraseNote == -999 || now - phraseLastAt > 180) return;
            // After this first beat the grid runs from this moment; at 150 BPM the spacing is
            // 60,000 / 150 = 400 ms.
            phraseBeatNext = now; appendPhraseBeat(phraseSymbol(phraseNote)); phraseBeatNext += 60_000L / phraseBpm; return;
        }
        long interval = 60_000L / phraseBpm;
        if (now < phraseBeatNext) return;
        // Counts the grid points passed. If the next beat is due at 1,000, now is 1,900 and the
        // interval is 400, then 900 / 400 + 1 = 3 beats are written and the next becomes 2,200.
        long due = (now - phraseBeatNext) / interval + 1;
        int beats = (int) Math.min(due, 2_000 - phrase.size());

        // Fill every beat that has passed, up to the phrase limit.
        for (int i = 0; i < beats; i++) {
            // Every beat in one catch-up batch gets the same symbol: the note held now, or a rest
            // if none has been heard for 180 ms.
            boolean active = phraseNote != -999 && now - phraseLastAt <= 180;
            phrase.add(active ? phraseSymbol(phraseNote) : "·");
        }
        phraseBeatNext += interval * due; renderPhrase();
        // Reaching 2,000 symbols stops listening and clears the grid, so a restart begins with a
        // new first beat.
        if (phrase.size() >= 2_000) { phraseListening = false; phraseBeatNext = 0; phraseStartButton.setText("Start listening"); phraseState.setText("Phrase full · copy or start a new phrase"); }
    }

    /**
     * Refuses to add past 2,000 symbols and stops listening instead.
     */
    private void appendPhraseBeat(String note) {
        if (phrase.size() >= 2_000) { phraseListening = false; phraseStartButton.setText("Start listening"); phraseState.setText("Phrase full · copy or start a new phrase"); return; }
        phrase.add(note); renderPhrase();
    }

    private String phraseText() {
        return String.join("   ", phrase);
    }

    private void renderPhrase() {
        phraseView.setText(phrase.isEmpty() ? "Your notes will appear here." : phraseText());
        // The scroll is posted so it runs after the new text is laid out, moving to its end.
        phraseView.post(() -> { if (phraseView.getParent() instanceof ScrollView) ((ScrollView) phraseView.getParent()).fullScroll(View.FOCUS_DOWN); });
    }

    /**
     * A malformed string leaves the list empty, and a non-numeric entry stops reading at that
     * point. At most 10 values are read.
     */
    private void loadBreath() {
        try {
            JSONArray array = new JSONArray(getPreferences(MODE_PRIVATE).getString("breathRecords", "[]"));
            for (int i = 0; i < array.length() && i < 10; i++) breathRecords.add(array.getDouble(i));
        } catch (JSONException ignored) { }
    }

    private void saveBreath() {
        try {
            JSONArray array = new JSONArray(); for (double value : breathRecords) array.put(value);
            getPreferences(MODE_PRIVATE).edit().putString("breathRecords", array.toString()).apply();
        } catch (JSONException ignored) { }
    }

    /**
     * Returns early before buildUi has created the views. Otherwise it rewrites the best line and
     * the numbered list, newest first.
     */
    private void renderBreath() {
        if (breathBestView == null) return; breathBestView.setText("Personal best · " + fmt(breathBest) + " s");
        StringBuilder builder = new StringBuilder("Last 10 records"); if (breathRecords.isEmpty()) builder.append("\nNo records yet");
        for (int i = 0; i < breathRecords.size(); i++) builder.append("\n").append(i + 1).append(".  ").append(fmt(breathRecords.get(i))).append(" s");
        breathRecordsView.setText(builder.toString());
    }

    /**
     * Locale.US keeps the decimal point as "." whatever the device locale.
     */
    private static String fmt(double seconds) { return String.format(Locale.US, "%.2f", seconds); }

    /**
     * Semicircular gauge drawn from the cents value. The scale spans 200° to 340° in Android's
     * clockwise angles, with 270° pointing up. Putting 100 cents over 140° spaces the 10-cent
     * ticks 14° apart, and the mint arc from 256° to 284° covers ±10 cents.
     */
    private final class MeterView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private double cents;
        MeterView() { super(MainActivity.this); }
        /**
         * Clamped to ±50 so the needle stays on the scale.
         */
        void setCents(double value) { cents = Math.max(-50, Math.min(50, value)); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            // The pivot sits at 82% of the height, and the radius is the smaller of 39% of the
            // width and 74% of the height.
            float width = getWidth(), cx = width / 2, cy = getHeight() * 0.82f, radius = Math.min(width * 0.39f, getHeight() * 0.74f);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(4)); paint.setColor(RED);
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 200, 56, false, paint);
            paint.setColor(MINT); canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 256, 28, false, paint);
            paint.setColor(RED); canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 284, 56, false, paint);
            // Tick indices 0..10 are 10 cents apart, so the labels sit on ticks 0, 2, 4, 5, 6, 8
            // and 10.
            int[] majorTicks = {0, 2, 4, 5, 6, 8, 10}; String[] labels = {"-50", "-30", "-10", "0", "+10", "+30", "+50"};
            for (int i = 0; i <= 10; i++) { double angle = Math.toRadians(200 + i * 14); paint.setColor(i == 5 ? MINT : TEXT); paint.setStrokeWidth(dp(i == 5 ? 2 : 1));
                canvas.drawLine((float) (cx + Math.cos(angle) * (radius - dp(10))), (float) (cy + Math.sin(angle) * (radius - dp(10))), (float) (cx + Math.cos(angle) * radius), (float) (cy + Math.sin(angle) * radius), paint);
                // Labels for the ticks at -10, 0 and +10 are drawn mint.
                for (int j = 0; j < labels.length; j++) if (i == majorTicks[j]) { paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(12)); float lx = (float) (cx + Math.cos(angle) * (radius + dp(19))), ly = (float) (cy + Math.sin(angle) * (radius + dp(19)) + dp(4)); paint.setColor(i == 4 || i == 5 || i == 6 ? MINT : MUTED); canvas.drawText(labels[j], lx, ly, paint); paint.setStyle(Paint.Style.STROKE); }
            }
            // -50 cents points to 200°, 0 straight up and +50 to 340°, matching the ticks; the
            // needle is mint within ±10 cents.
            double angle = Math.toRadians(270 + cents / 50 * 70); paint.setColor(Math.abs(cents) <= 10 ? MINT : RED); paint.setStrokeWidth(dp(3));
            canvas.drawLine(cx, cy, (float) (cx + Math.cos(angle) * (radius - dp(16))), (float) (cy + Math.sin(angle) * (radius - dp(16))), paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy, dp(6), paint);
            paint.setTextSize(dp(11)); paint.setTextAlign(Paint.Align.LEFT); paint.setColor(MUTED); canvas.drawText("♭  FLAT", dp(10), getHeight() - dp(4), paint);
            paint.setTextAlign(Paint.Align.RIGHT); canvas.drawText("SHARP  ♯", width - dp(10), getHeight() - dp(4), paint);
            paint.setTextAlign(Paint.Align.CENTER); paint.setColor(MINT); canvas.drawText("−10  ·  +10 IN TUNE", cx, getHeight() - dp(4), paint);
        }
    }

    /**
     * Plots history as a line across the width inside 12 dp margins, with 0 cents at mid-height
     * and ±50 cents at ±28% of the height. NaN entries break the line, and note labels from
     * historyNotes run along the top.
     */
    private final class HistoryView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        HistoryView() { super(MainActivity.this); setBackgroundColor(CARD); }
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(); paint.setColor(LINE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); canvas.drawRoundRect(0, 0, width, height, dp(14), dp(14), paint);
            // In Wave mode, a band of 20% of that amplitude marks ±10 cents around the centre
            // line.
            if (displayMode == 1) { float mid = height / 2; float amplitude = height * 0.28f, bandHeight = amplitude * 0.20f; paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(55, 131, 230, 195)); canvas.drawRoundRect(dp(12), mid - bandHeight, width - dp(12), mid + bandHeight, dp(4), dp(4), paint); }
            paint.setStyle(Paint.Style.FILL); paint.setColor(MINT); paint.setTextSize(dp(14));
            canvas.drawText("Pitch stability · " + (noteView == null ? "note" : noteView.getText()), dp(12), dp(22), paint);
            // A line needs at least two points, and this also avoids dividing by zero in the x
            // spacing.
            if (history.size() < 2) return; Path path = new Path(); boolean drawing = false;
            for (int i = 0; i < history.size(); i++) {
                double value = history.get(i); float x = dp(12) + (width - dp(24)) * i / (history.size() - 1);
                if (Double.isNaN(value)) { drawing = false; continue; }
                // Positive cents plot above the centre line.
                float y = height / 2 - (float) (Math.max(-50, Math.min(50, value)) / 50 * (height * 0.28));
                if (!drawing) { path.moveTo(x, y); drawing = true; } else path.lineTo(x, y);
            }
            paint.setColor(MINT); paint.setStrokeWidth(dp(2)); paint.setStyle(Paint.Style.STROKE); canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL); paint.setTextSize(dp(10)); float lastLabelX = -dp(40); String lastLabel = "";
            for (int i = 0; i < historyNotes.size(); i++) {
                String label = historyNotes.get(i); if (label.isEmpty()) { lastLabel = ""; continue; }
                float x = dp(12) + (width - dp(24)) * i / (historyNotes.size() - 1);
                // A label is skipped when it repeats the last drawn label or lies within 32 dp of
                // it. A silent frame clears lastLabel, so the same note is labelled again after a
                // gap.
                if (label.equals(lastLabel) || x - lastLabelX <= dp(32)) continue;
                paint.setColor(MINT); canvas.drawText(label, x, dp(39), paint); lastLabel = label; lastLabelX = x;
            }
        }
    }

    private LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.HORIZONTAL); return view; }
    /**
     * Text is centred vertically by default; callers change gravity where needed.
     */
    private TextView txt(String text, int size, int color) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private TextView buttonText(String text, int size) { TextView view = txt(text, size, TEXT); view.setPadding(dp(8), 0, dp(4), 0); return view; }
    private Button smallButton(String label) { Button button = secondary(label); button.setMinWidth(dp(38)); return button; }
    private Button primary(String label) { Button button = new Button(this); button.setText(label); button.setTextColor(BG); button.setBackgroundTintList(ColorStateList.valueOf(MINT)); button.setAllCaps(false); return button; }
    private Button secondary(String label) { Button button = new Button(this); button.setText(label); button.setTextColor(TEXT); button.setBackgroundTintList(ColorStateList.valueOf(CARD)); button.setAllCaps(false); return button; }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the card fills the width and wraps its
     * content's height.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout view = column(); view.setPadding(dp(14), dp(12), dp(14), dp(12)); view.setBackgroundColor(CARD); parent.addView(view, new LinearLayout.LayoutParams(-1, -2)); return view; }
    /**
     * Spacer 1 px wide and the given dp tall, used for vertical gaps in columns.
     */
    private void addGap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }
    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
