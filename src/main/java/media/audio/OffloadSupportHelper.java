/*
 * Uses AudioManager's boolean check for offloaded playback of a format with given attributes.
 * Unsupported gives OffloadSupport.NONE; otherwise the result marks the format supported and
 * copies the speed-change flag, and no gapless flag is set here.
 */
package media.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

public abstract class OffloadSupportHelper {
    public static OffloadSupport getOffloadSupport(
            AudioFormat audioFormat, AudioAttributes audioAttributes, boolean speedChangeSupported) {
        if (!AudioManager.isOffloadedPlaybackSupported(audioFormat, audioAttributes)) {
            return OffloadSupport.NONE;
        }
        OffloadSupportBuilder builder = new OffloadSupportBuilder();
        builder.formatSupported = true;
        builder.speedChangeSupported = speedChangeSupported;
        return builder.build();
    }
}
