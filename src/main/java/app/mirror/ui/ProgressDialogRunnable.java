/*
 * Works with the activity's syncProgressDialog and its delayBufferFilled flag, and which path acts
 * depends on whether the dialog is showing. Kind 0 shows the dialog only when it is hidden. Any
 * other kind sets the flag and then follows up only when the dialog is visible. Both paths first
 * check that the activity is neither finishing nor destroyed before touching the dialog.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.util.Log;
import android.view.WindowManager;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Kind 0 shows the progress dialog with the computed duration in seconds; any other kind
 * sets the dismiss flag and, while the dialog is still showing, posts a task to the UI thread.
 */
public final class ProgressDialogRunnable implements Runnable {
    public final int kind;
    public final FrameCaptureListener holder;

    public ProgressDialogRunnable(FrameCaptureListener holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivityBase mirrorActivity = this.holder.activity;
                // A dialog already showing is not shown again, and a finishing or destroyed
                // activity has no window to attach it to.
                if (!mirrorActivity.syncProgressDialog.isShowing() && !mirrorActivity.isFinishing() && !mirrorActivity.isDestroyed()) {
                    try {
                        // Seconds = soundDelay/100 × maxSoundDelayMs/1000. For example, 50 and
                        // 120000 give 60.0.
                        mirrorActivity.syncProgressDialog.setMessage(String.format(mirrorActivity.getResources().getString(R.string.mirroring_progress_dialog_message), mirrorActivity.soundDelay / 100.0f * mirrorActivity.maxSoundDelayMs / 1000.0f));
                        mirrorActivity.syncProgressDialog.show();
                        return;
                    } catch (WindowManager.BadTokenException unused) {
                        Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                        return;
                    }
                } else {
                    return;
                }
            default:
                MainActivityBase mirrorActivity2 = this.holder.activity;
                // The flag is set before the visibility check, so it becomes true even when no
                // dialog is showing.
                mirrorActivity2.delayBufferFilled = true;
                if (mirrorActivity2.syncProgressDialog.isShowing() && !mirrorActivity2.isFinishing() && !mirrorActivity2.isDestroyed()) {
                    // runOnUiThread runs the follow-up on the UI thread, at once if this is
                    // already that thread, otherwise by posting it.
                    mirrorActivity2.runOnUiThread(new DialogUpdateRunnable(this, 25));
                    return;
                }
                return;

        }
    }

}
