/*
 * Pairs a playback position with the system time it was sampled at and the playback parameters in
 * force then; all three are fixed at construction.
 */
package media.audio;

import base.PlaybackParams;

public final class PositionSnapshot {
        public final PlaybackParams timeline;
        public final long positionUs;
        public final long systemTimeUs;

        public PositionSnapshot(PlaybackParams timeline, long positionUs, long systemTimeUs) {
            this.timeline = timeline;
            this.positionUs = positionUs;
            this.systemTimeUs = systemTimeUs;
        }
    }
