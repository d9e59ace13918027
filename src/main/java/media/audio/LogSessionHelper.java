/*
 * Copies the player's metrics log session ID onto an AudioTrack, skipping any ID that
 * MetricsHelper.isNone flags, so the track then keeps its own default.
 */
package media.audio;

import android.media.AudioTrack;
import android.media.metrics.LogSessionId;

import playback.LogSessionHolder;
import playback.MetricsHelper;
import playback.PlayerSession;

public abstract class LogSessionHelper {
    public static void attachLogSession(AudioTrack track, PlayerSession sessionIdWrapper) {
        LogSessionHolder logSessionId = sessionIdWrapper.logSession;
        LogSessionId playerId = logSessionId.logSessionId;
        if (!MetricsHelper.isNone(playerId)) {
            track.setLogSessionId(playerId);
        }
    }
}
