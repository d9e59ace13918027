/*
 * Maps a fixed mode to one activity call (hideLoading, loadAppOpenAd or startAudioCapture) and
 * lets every other mode fall through. Mode and activity are final, so repeated runs of one
 * instance repeat the same call.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * Small tasks the main screen posts to the UI thread, chosen by mode. It is also the owner that
 * MirrorTask (the audio loop), StoreOpenClickListener and the DialogUpdateRunnable chains read the
 * activity from.
 * Mode 2 hides the deal overlay (MainActivity posts it after a purchase result, IntroClickListener
 * before starting the app-open ad); mode 3 (app brought to the foreground, intro and overlays
 * hidden) starts the app-open ad; mode 5 starts the sound's capture and stream on their own thread
 * (sound switched on while mirroring). Modes 6 and 18
 * (ActivityActionClickListener, DialogUpdateRunnable 16 to 18) have no job that the rest of the
 * program shows, so they do nothing.
 */
public final class MirrorTaskRunnable implements Runnable {
    public final MainActivityBase activity;
    public final int mode;

    public MirrorTaskRunnable(MainActivityBase activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 2:
                this.activity.hideLoading();
                break;
            case 3:
                this.activity.loadAppOpenAd();
                break;
            case 5:
                // The capture of the session's sound, then its stream (AudioCaptureTask).
                this.activity.startAudioCapture();
                break;
            // Modes 6 and 18 and any new mode land here and do nothing; a new job needs its own
            // case above.
            default:
                break;
        }
    }
}
