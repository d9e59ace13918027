/*
 * Shows a non-cancelable reconnect prompt in two steps chosen by kind. Kind 0 only schedules a
 * tagged task half a second later on the calling thread's Looper. Any other kind builds the prompt
 * from holder.activity's resources and wires both buttons to ReconnectDialogClickListener, passing
 * this runnable as the holder.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import app.tasks.TaggedRunnable;
import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

public final class ReconnectPromptRunnable implements Runnable {
    public final int kind;
    public final HttpResultCallback holder;

    public ReconnectPromptRunnable(HttpResultCallback holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The no-argument Handler needs a Looper on the running thread. Scheduling after
                // 500 ms is all kind 0 does.
                new Handler().postDelayed(new TaggedRunnable(this, 24), 500L);
                return;
            default:
                MainActivity activityHolder = this.holder.activity;
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                    // Not cancelable, so the user must choose. Go home maps to
                    // ReconnectDialogClickListener kind 1, cancel to kind 0.
                    builder.setTitle(activityHolder.getResources().getString(R.string.no_connection)).setMessage(activityHolder.getResources().getString(R.string.go_home_and_reconnect)).setCancelable(false).setPositiveButton(activityHolder.getResources().getString(R.string.go_home), new ReconnectDialogClickListener(this, 1)).setNegativeButton(activityHolder.getResources().getString(R.string.cancel), new ReconnectDialogClickListener(this, 0));
                    builder.create().show();
                    return;
                } catch (WindowManager.BadTokenException unused) {
                    // If the window token is gone, the prompt is dropped and only logged, so
                    // neither button listener ever runs.
                    Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                    return;
                }

        }
    }
}
