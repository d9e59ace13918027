/*
 * Two Robolectric shadows that are registered together through @Config: the AudioManager shadow
 * treats every audio policy registration as successful, and the nested AudioRecord shadow gives a
 * buffer size, a start result and read data. With both in place, the platform code can build a
 * capture AudioRecord and read from it with no device.
 */
package de.zallarex.screen.mirroring.app.roku;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiopolicy.AudioPolicy;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Test-side stand-in for the device's sound capture, which Robolectric has no working shadow for:
 * the audio policy service accepts the playback-capture policy that AudioRecord.Builder registers
 * for a media projection (as the system does for a projection that may capture audio), so the
 * platform's own code builds the capture AudioRecord; {@link Input} is the sound other apps play,
 * read by that record. Not app code.
 */
@Implements(AudioManager.class)
public class SoundCaptureDevice extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        // The policy is marked registered under a fixed id, and SUCCESS tells the caller the
        // registration went through.
        policy.setRegistration("sound-capture-device");
        return AudioManager.SUCCESS;
    }

    /**
     * The captured sound: a steady tone, 20 ms a read. (Robolectric's ShadowAudioRecord gives minimum
     * buffer sizes that are no whole number of stereo frames, which the platform's AudioRecord
     * rejects, so the device's input is stood in for here.)
     */
    @Implements(AudioRecord.class)
    public static class Input {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int encoding) {
            // Bytes per sample: 4 for float, 1 for 8-bit, 2 for every other encoding.
            int sampleBytes = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
            // One 20 ms buffer is sampleRate / 50 frames times the frame size; for 48000 Hz stereo
            // 16-bit that is 960 * 2 * 2 = 3840 bytes, always a whole number of frames.
            return sampleRate / 50 * channelCount * sampleBytes;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // Start never fails here.
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) {
            // Absolute puts fill indices 0 to size - 1 with bytes 0 to 63 repeating and leave the
            // buffer's position as it was; the returned size means every read comes back full.
            for (int i = 0; i < size; i++) {
                ((ByteBuffer) buffer).put(i, (byte) (i % 64));
            }
            return size;
        }
    }
}
