/*
 * Runs in order on the calling thread: the capture buffer is built and starts recording, then
 * MirrorTask mode 1 runs there as well, so run returns only when that task does.
 */
package audio;

import app.mirror.ui.MirrorTask;
import app.mirror.ui.MirrorTaskRunnable;
import app.mirror.ui.audio.AudioCaptureBuffer;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * Sound of a mirroring session, run on its own thread: captures the audio of the session's
 * MediaProjection into audioCapture, then streams it through the audio pipe (MirrorTask's
 * audio loop) until the capture is stopped.
 */
public final class AudioCaptureTask implements Runnable {
    public final MainActivityBase activity;

    public AudioCaptureTask(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The static mediaProjection must already hold the session's projection when this runs.
        activity.audioCapture = new AudioCaptureBuffer(MainActivityBase.mediaProjection);
        new MirrorTask(new MirrorTaskRunnable(activity, 5), 1).run();
    }
}
