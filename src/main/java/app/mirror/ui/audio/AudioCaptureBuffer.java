/*
 * Wraps one AudioRecord that starts recording in the constructor, plus one direct ByteBuffer
 * reused by every read. A caller reads chunks in a loop, then calls stop and release; after
 * release the object cannot record again. Each read returns a new array sized to the bytes
 * actually delivered, so the shared buffer is never handed out.
 */
package app.mirror.ui.audio;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Captures the sound other apps play (media, games, unknown usages) through the media projection
 * and hands it out in chunks. 44100 Hz stereo, 16-bit PCM below API 31 and float PCM from API 31,
 * the same encodings that MirrorTask writes into the WAV header. Needs API 29 and RECORD_AUDIO.
 */
public final class AudioCaptureBuffer {
    public static final int SAMPLE_RATE = 44100;

    private final AudioRecord record;
    private final ByteBuffer buffer;

    @SuppressLint("MissingPermission")
    public AudioCaptureBuffer(MediaProjection projection) {
        int encoding = Build.VERSION.SDK_INT < 31 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_FLOAT;
        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(encoding)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build();
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        // The smallest buffer the device allows for these settings; if it reports an error as a
        // negative value, allocateDirect below throws IllegalArgumentException.
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, encoding);
        // The record's own buffer holds two chunks, so the device can keep filling one while the
        // other is read.
        this.record = new AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(size * 2)
                .setAudioPlaybackCaptureConfig(config)
                .build();
        this.buffer = ByteBuffer.allocateDirect(size);
        this.record.startRecording();
    }

    /** The next chunk of captured sound (blocks until some is there). */
    public byte[] read() throws java.io.IOException {
        this.buffer.clear();
        // READ_BLOCKING waits until capacity bytes are read or an error occurs. read writes from
        // index 0 and leaves the buffer's position there, so get below copies the first n bytes.
        int n = this.record.read(this.buffer, this.buffer.capacity(), AudioRecord.READ_BLOCKING);
        if (n < 0) {
            throw new java.io.IOException("AudioRecord.read failed: " + n);
        }
        // A read of 0 bytes gives an empty array, not an error.
        byte[] data = new byte[n];
        this.buffer.get(data, 0, n);
        return data;
    }

    public void stop() {
        this.record.stop();
    }

    public void release() {
        this.record.release();
    }
}
