/*
 * Flushes and releases one AudioTrack, and in a finally block does the follow-up work even if
 * flush or release throws. It posts event 7 to the position-tracker listener on the event handler
 * when possible, releases the given Releasable, and then decrements the pending-release count
 * shared with AudioTrackOutput. Both the count and the shared executor are touched only under
 * releaseExecutorLock.
 */
package media.audio;

import android.media.AudioTrack;
import android.os.Handler;

import events.EventRunnable;

import listeners.AudioListener;

import util.Releasable;

public final class AudioTrackReleaseTask implements Runnable {
        public final AudioTrack audioTrackToRelease;
        public final AudioListener audioTrackPositionTrackerListener;
        public final Handler eventHandler;
        public final ListenerHolder eventListenerHolder;
        public final Releasable conditionVariable;

        public AudioTrackReleaseTask(
                AudioTrack audioTrack,
                AudioListener audioTrackPositionTrackerListener,
                Handler eventHandler,
                ListenerHolder eventListenerHolder,
                Releasable conditionVariable) {
            this.audioTrackToRelease = audioTrack;
            this.audioTrackPositionTrackerListener = audioTrackPositionTrackerListener;
            this.eventHandler = eventHandler;
            this.eventListenerHolder = eventListenerHolder;
            this.conditionVariable = conditionVariable;
        }

        @Override
        public void run() {
            try {
                audioTrackToRelease.flush();
                audioTrackToRelease.release();
            } finally {
                if (audioTrackPositionTrackerListener != null
                        && eventHandler.getLooper().getThread().isAlive()) {
                    eventHandler.post(
                            new EventRunnable(audioTrackPositionTrackerListener, eventListenerHolder, 7));
                }
                // Released after the track, so anything waiting on it resumes only once the track
                // is released.
                conditionVariable.release();
                // Shut the shared release executor down once no release is pending.
                synchronized (AudioTrackOutput.releaseExecutorLock) {
                    // Pre-decrement: with one release pending, the count goes from 1 to 0, and the
                    // executor is shut down and its static reference set to null.
                    if (--AudioTrackOutput.pendingReleaseCount == 0) {
                        AudioTrackOutput.releaseExecutor.shutdown();
                        AudioTrackOutput.releaseExecutor = null;
                    }
                }
            }
        }
    }
