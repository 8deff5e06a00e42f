/*
 * The start, standing in for the phone's launcher: MainActivity runs under Robolectric (created,
 * started, resumed) with RECORD_AUDIO granted, the account server's stand-in on 127.0.0.1 and the
 * microphone fed from a 16-bit mono 48 kHz WAV file (two seconds of silence when none is named).
 * When the sound has been heard it prints the texts that the screen shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import in.swar.tuner.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public final class Launcher {
    public static void main(String[] args) {
        System.setProperty("standin.wav", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Request.method(Launcher.class, "start"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer();
        System.setProperty("swar.server", server.url());
        String wav = System.getProperty("standin.wav");
        Microphone microphone = new Microphone(wav.isEmpty() ? new short[96_000] : samples(wav));
        ShadowAudioRecord.setSourceProvider(microphone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        microphone.play();
        print(phone.get().getWindow().getDecorView());
        phone.pause().stop().destroy();
        server.stop();
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    /** The samples of the WAV file's "data" chunk; RIFF chunks follow a 12-byte header. */
    private static short[] samples(String path) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 12; at + 8 <= bytes.limit(); at += 8 + ((bytes.getInt(at + 4) + 1) & ~1)) {
            if (bytes.getInt(at) != 0x61746164) continue;
            short[] samples = new short[Math.min(bytes.getInt(at + 4), bytes.limit() - at - 8) / 2];
            ((ByteBuffer) bytes.position(at + 8)).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
        throw new IOException("No sound data in " + path);
    }
}
