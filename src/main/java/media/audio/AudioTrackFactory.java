/*
 * Holds a fixed audio output configuration and turns it into a platform AudioTrack.
 * createAudioTrack calls buildAudioTrack, which picks a construction path by Util.sdkInt, then
 * checks that the track reached STATE_INITIALIZED. Construction errors and uninitialized tracks
 * both surface as AudioSink.InitializationException carrying encoding, rate, buffer size, format
 * and whether offload was requested. Track attributes come from the caller's PlaybackAttributes,
 * or from a fixed movie/media set when spatialization is requested.
 */
package media.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.audio.AudioSink;

import base.PlaybackAttributes;

import processing.ProcessorChain;

import util.Util;

public final class AudioTrackFactory {
        public final Format inputFormat;
        public final int outputMode;
        /**
         * Value 1 requests offloaded playback on the API 29+ path and marks any
         * InitializationException as an offload failure; other values mean normal playback.
         */
        public final int offloadMode;
        public final int streamFlags;
        /**
         * Encoding, sample rate and channel mask go through Util.buildAudioFormat on API 21+ and
         * straight to the legacy constructor below that.
         */
        public final int encoding;
        public final int sampleRate;
        public final int channelConfig;
        /**
         * Buffer size in bytes, used unchanged by every construction path and reported in
         * InitializationException.
         */
        public final int bufferSize;
        public final ProcessorChain audioProcessorChain;
        public final boolean tunneling;
        public final boolean offload;
        /**
         * When true, the caller's attributes are ignored on the API 21+ paths; the legacy path
         * still reads their usage.
         */
        public final boolean enableSpatializationRequested;

        public AudioTrackFactory(
                Format inputFormat,
                int outputMode,
                int offloadMode,
                int streamFlags,
                int encoding,
                int sampleRate,
                int channelConfig,
                int bufferSize,
                ProcessorChain audioProcessorChain,
                boolean tunneling,
                boolean offload,
                boolean enableSpatializationRequested) {
            this.inputFormat = inputFormat;
            this.outputMode = outputMode;
            this.offloadMode = offloadMode;
            this.streamFlags = streamFlags;
            this.encoding = encoding;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.bufferSize = bufferSize;
            this.audioProcessorChain = audioProcessorChain;
            this.tunneling = tunneling;
            this.offload = offload;
            this.enableSpatializationRequested = enableSpatializationRequested;
        }

        /**
         * With spatialization requested, returns a new attribute set (movie content, media usage,
         * FLAG_HW_AV_SYNC) and discards the passed attributes; otherwise unwraps the platform
         * AudioAttributes held by the PlaybackAttributes.
         */
        public static AudioAttributes getAudioAttributes(
                PlaybackAttributes audioAttributes, boolean enableSpatializationRequested) {
            if (enableSpatializationRequested) {
                return new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                        .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
            } else {
                // The cast requires the platform attributes field to hold an
                // android.media.AudioAttributes, or a ClassCastException is thrown.
                return (AudioAttributes) audioAttributes.getPlatformAttributes().audioAttributes;
            }
        }

        /**
         * Returns only an initialized track; every failure is thrown, never returned as null or as
         * an uninitialized track.
         */
        public AudioTrack createAudioTrack(PlaybackAttributes audioAttributes, int sessionId) {
            try {
                int offloadMode = this.offloadMode;

                AudioTrack audioTrack;
                try {
                    audioTrack = buildAudioTrack(audioAttributes, sessionId);
                } catch (UnsupportedOperationException | IllegalArgumentException e) {
                    // Only these two construction exceptions are wrapped, with state 0; any other
                    // exception reaches the outer catch and is rethrown unchanged.
                    boolean isOffload = offloadMode == 1;
                    throw new AudioSink.InitializationException(
                            0, this.encoding, this.sampleRate, this.bufferSize, this.inputFormat, isOffload, e);
                }

                // A constructor can return without throwing yet leave the track uninitialized, so
                // the state is checked before the track is handed out.
                int state = audioTrack.getState();
                if (state != AudioTrack.STATE_INITIALIZED) {
                    try {
                        // The failed track is released first so its native resources are freed,
                        // then its state is reported in the exception.
                        audioTrack.release();
                    } catch (Exception e) {
                        // Failures while releasing the uninitialized track are ignored.
                    }

                    boolean isOffload = offloadMode == 1;
                    throw new AudioSink.InitializationException(
                            state, this.encoding, this.sampleRate, this.bufferSize, this.inputFormat, isOffload, null);
                }

                return audioTrack;
            } catch (Throwable t) {
                // InitializationException is checked and this method declares no throws clause;
                // sneakyThrow rethrows it and anything else caught as the same object.
                throw sneakyThrow(t);
            }
        }

        /**
         * Path by Util.sdkInt: 29 and above use the Builder, 21 to 28 the attributes constructor,
         * lower values the stream-type constructor; for example sdkInt 26 goes to
         * createAudioTrackV21.
         */
        public AudioTrack buildAudioTrack(PlaybackAttributes audioAttributes, int sessionId) {
            if (Util.sdkInt >= 29) {
                return createAudioTrackV29(audioAttributes, sessionId);
            } else if (Util.sdkInt >= 21) {
                return createAudioTrackV21(audioAttributes, sessionId);
            } else {
                return createAudioTrackV9(audioAttributes, sessionId);
            }
        }

        /**
         * Only this path can request offloaded playback; on older paths offloadMode affects only
         * the exception flag.
         */
        private AudioTrack createAudioTrackV29(PlaybackAttributes audioAttributes, int sessionId) {
            AudioFormat audioFormat =
                    Util.buildAudioFormat(
                            this.encoding, this.sampleRate, this.channelConfig);
            AudioAttributes audioTrackAttributes = getAudioAttributes(audioAttributes, this.enableSpatializationRequested);

            return new AudioTrack.Builder()
                    .setAudioAttributes(audioTrackAttributes)
                    .setAudioFormat(audioFormat)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(bufferSize)
                    .setSessionId(sessionId)
                    .setOffloadedPlayback(this.offloadMode == 1)
                    .build();
        }

        /**
         * Same attributes and format as the Builder path, but with no offload setting.
         */
        private AudioTrack createAudioTrackV21(PlaybackAttributes audioAttributes, int sessionId) {
            return new AudioTrack(
                    getAudioAttributes(audioAttributes, this.enableSpatializationRequested),
                    Util.buildAudioFormat(this.encoding, this.sampleRate, this.channelConfig),
                    this.bufferSize,
                    AudioTrack.MODE_STREAM,
                    sessionId);
        }

        /**
         * Tracks built here take a legacy stream type instead of attributes, so the usage is
         * mapped first and the raw format values go to the old constructor.
         */
        private AudioTrack createAudioTrackV9(PlaybackAttributes audioAttributes, int sessionId) {
            // Map the usage to a legacy stream type.
            int audioAttributesTypeV9;
            // Each usage value maps to a legacy stream type; any usage not listed here maps to
            // STREAM_MUSIC.
            switch (audioAttributes.usage) {
                case AudioAttributes.USAGE_VOICE_COMMUNICATION:
                    audioAttributesTypeV9 = AudioManager.STREAM_VOICE_CALL;
                    break;
                case AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING:
                    audioAttributesTypeV9 = AudioManager.STREAM_DTMF;
                    break;
                case AudioAttributes.USAGE_ALARM:
                    audioAttributesTypeV9 = AudioManager.STREAM_ALARM;
                    break;
                // Plain notifications and the four notification subtypes below all share
                // STREAM_NOTIFICATION.
                case AudioAttributes.USAGE_NOTIFICATION:
                case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST:
                case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT:
                case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED:
                case AudioAttributes.USAGE_NOTIFICATION_EVENT:
                    audioAttributesTypeV9 = AudioManager.STREAM_NOTIFICATION;
                    break;
                case AudioAttributes.USAGE_NOTIFICATION_RINGTONE:
                    audioAttributesTypeV9 = AudioManager.STREAM_RING;
                    break;
                case AudioAttributes.USAGE_ASSISTANCE_SONIFICATION:
                    audioAttributesTypeV9 = AudioManager.STREAM_SYSTEM;
                    break;
                // For example USAGE_MEDIA or USAGE_GAME ends up here as STREAM_MUSIC.
                default:
                    audioAttributesTypeV9 = AudioManager.STREAM_MUSIC;
                    break;
            }

            // AUDIO_SESSION_ID_GENERATE means no existing session, so the constructor without a
            // session ID is used; any other value attaches the track to that session.
            if (sessionId == AudioManager.AUDIO_SESSION_ID_GENERATE) {
                return new AudioTrack(audioAttributesTypeV9, this.encoding, this.sampleRate, this.channelConfig, bufferSize, AudioTrack.MODE_STREAM);
            } else {
                return new AudioTrack(
                        audioAttributesTypeV9,
                        this.encoding,
                        this.sampleRate,
                        this.channelConfig,
                        bufferSize,
                        AudioTrack.MODE_STREAM,
                        sessionId);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original throwable is thrown as is; the
            // RuntimeException return type only lets callers write throw sneakyThrow(t).
            throw (T) thrown;
        }

    }
