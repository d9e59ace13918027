package media.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

import util.Util;

public abstract class OffloadSupportQuery {
    public static OffloadSupport queryOffloadSupport(
            AudioFormat audioFormat, AudioAttributes audioAttributes, boolean speedChangeSupported) {
        int playbackOffloadSupport = AudioManager.getPlaybackOffloadSupport(audioFormat, audioAttributes);
        // A result of 0 means offloaded playback is not supported for this format and these
        // attributes.
        if (playbackOffloadSupport == 0) {
            return OffloadSupport.NONE;
        }
        OffloadSupportBuilder builder = new OffloadSupportBuilder();
        // Gapless is reported only above SDK 32, and only when the platform returned 2.
        boolean gaplessSupported = Util.sdkInt > 32 && playbackOffloadSupport == 2;
        builder.formatSupported = true;
        builder.gaplessSupported = gaplessSupported;
        builder.speedChangeSupported = speedChangeSupported;
        return builder.build();
    }
}
