/*
 * Stand-in for the phone's microphone: Robolectric's AudioRecord reads these 16-bit mono 48 kHz
 * samples at their real pace on the app's clock, then silence.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider, ShadowAudioRecord.AudioRecordSource {
    private final short[] sound;
    private AudioRecord record;
    private volatile long position, startPosition, startedAt = -1;
    /** The app's clock when a read last found no sample due yet. */
    private volatile long caughtUpAt = -1;

    public Microphone(short[] sound) { this.sound = sound; }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        // Each new recording starts its own pace.
        if (record != this.record) { this.record = record; startedAt = -1; }
        return this;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        long now = SystemClock.uptimeMillis();
        if (startedAt < 0) { startedAt = now; startPosition = position; }
        if ((now - startedAt) * 48 < position - startPosition + size) {
            caughtUpAt = now;
            try { Thread.sleep(1); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
            return 0;
        }
        // The sound's last read may be short; silence follows in reads of its own.
        int count = position < sound.length ? (int) Math.min(size, sound.length - position) : size;
        for (int i = 0; i < count; i++) data[offset + i] = position + i < sound.length ? sound[(int) (position + i)] : 0;
        position += count;
        return count;
    }

    /** Moves the app's clock on in 10 ms steps, each once capture has kept up, until the sound has been heard (or a second past its length). */
    public void play() throws InterruptedException {
        for (long step = 0; step < sound.length / 480 + 100 && position < sound.length; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (int wait = 0; wait < 1000 && caughtUpAt != SystemClock.uptimeMillis(); wait++) Thread.sleep(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
