/*
 * Reaches the activity only through outer.owner and either rebuilds the sound pipeline in place or
 * passes itself to an ErrorSnackbarRunnable; the kind is fixed at construction.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

    public final class AudioRestartRunnable implements Runnable {
        public final int kind;
        public final MirrorTask outer;

        public AudioRestartRunnable(MirrorTask mirrorTask, int kind) {
            this.kind = kind;
            this.outer = mirrorTask;
        }

        @Override
        public final void run() {
            // Kind 0 tears down the pipe and restarts the mirroring service. Any other kind shows
            // the audio error snackbar.
            int i = this.kind;
            MirrorTask mirrorTask = this.outer;
            switch (i) {
                case 0:
                    try {
                        // If the audio loop already nulled these streams, the close throws and is
                        // caught, and the sound capture still restarts.
                        mirrorTask.owner.activity.pipeOut.close();
                        // Both closes and both resets share one try, so the first exception skips
                        // every later step and leaves the fields as they were.
                        mirrorTask.owner.activity.audioPipe.close();
                        mirrorTask.owner.activity.pipeOut = null;
                        mirrorTask.owner.activity.audioPipe = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mirrorTask.owner.activity.startAudioCapture();
                    return;
                default:
                    // runOnUiThread moves the snackbar work to the UI thread, so this branch may
                    // run on any thread; ErrorSnackbarRunnable receives this runnable as its
                    // owner.
                    mirrorTask.owner.activity.runOnUiThread(new ErrorSnackbarRunnable(this));
                    return;
            }
        }
    }
