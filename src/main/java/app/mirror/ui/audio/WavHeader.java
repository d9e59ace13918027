/*
 * Stateless helper: wrap allocates a new array on every call and leaves data untouched.
 */
package app.mirror.ui.audio;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Puts a WAV header before the first chunk of the audio stream. The stream has no end, so the
 * RIFF and data sizes are given as the largest value.
 */
public final class WavHeader {
    private WavHeader() {
    }

    /**
     * The chunk with a 44-byte header in front: 44100 Hz stereo, 16-bit PCM for
     * AudioFormat.ENCODING_PCM_16BIT (2), 32-bit float for AudioFormat.ENCODING_PCM_FLOAT (4).
     */
    public static byte[] wrap(byte[] data, short encoding) {
        // Any encoding other than 4 gets the 16-bit PCM header.
        boolean isFloat = encoding == AudioFormat.ENCODING_PCM_FLOAT;
        short channels = 2;
        short bits = (short) (isFloat ? 32 : 16);
        int rate = AudioCaptureBuffer.SAMPLE_RATE;
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(-1);
        b.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
        // In the WAV format, format tag 3 is IEEE float and 1 is integer PCM.
        b.putShort((short) (isFloat ? 3 : 1)).putShort(channels).putInt(rate);
        // Byte rate and block align: 16-bit gives 44100 * 2 * 16 / 8 = 176400 bytes per second and
        // 4 bytes per frame, while float gives 352800 and 8.
        b.putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort(bits);
        b.put(new byte[]{'d', 'a', 't', 'a'}).putInt(-1);
        b.put(data);
        return b.array();
    }
}
