/*
 * Handles the cancelling of a MirrorActivity dialog. Type 0 clears the proWarningShown flag, and
 * every other type simulates a press of dismissButton so that cancelling acts like dismissing.
 */
package app.mirror.ui;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final MirrorActivity activity;
    public final int type;

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0:
                this.activity.proWarningShown = false;
                break;
            case 1:
                this.activity.dismissButton.callOnClick();
                break;
            default:
                this.activity.dismissButton.callOnClick();
        }
    }

    public DialogCancelListener(MirrorActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }
}
