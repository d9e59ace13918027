/*
 * Builds an OffloadSupport from AudioManager.getPlaybackOffloadSupport, a query that also reports
 * gapless support, unlike the boolean check in OffloadSupportHelper. A not-supported answer yields
 * OffloadSupport.NONE; otherwise the format is marked supported and the caller's speed-change flag
 * is copied.
 */
package media.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;

import util.Util;

public abstract class OffloadSupportQuery {
    public static OffloadSupport queryOffloadSupport(
            AudioFormat audioFormat, AudioAttributes audioAttributes, boolean speedChangeSupported) {
        // For example, PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED with sdkInt 32 still gives
        // gaplessSupported false, because the check below is strictly above S_V2.
        int playbackOffloadSupport = AudioManager.getPlaybackOffloadSupport(audioFormat, audioAttributes);
        if (playbackOffloadSupport == AudioManager.PLAYBACK_OFFLOAD_NOT_SUPPORTED) {
            return OffloadSupport.NONE;
        }
        OffloadSupportBuilder builder = new OffloadSupportBuilder();
        // Gapless is reported only above SDK 32, and only when the platform reports gapless support.
        boolean gaplessSupported = Util.sdkInt > Build.VERSION_CODES.S_V2
                && playbackOffloadSupport == AudioManager.PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED;
        builder.formatSupported = true;
        builder.gaplessSupported = gaplessSupported;
        builder.speedChangeSupported = speedChangeSupported;
        return builder.build();
    }
}
