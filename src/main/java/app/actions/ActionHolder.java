/*
 * A click handler that the snackbar runnables set as their action. It keeps only the target and
 * kind given to its constructor, and each click picks its work from kind alone, so one instance
 * always does the same thing.
 */
package app.actions;

import android.view.View;

import app.mirror.ui.ScannerSnackbarRunnable;
import app.mirror.ui.ShowAlternativeSnackbarRunnable;
import app.mirror.ui.AlternativeProSnackbarRunnable;

/**
 * The action button of the app's snackbars and the status text, chosen by kind. The target is the
 * runnable that set the action. Kind 6 opens the QR scanner's store page, kind 7 shows the
 * alternative-mode restart notice. The callers of kinds 2, 3, 4 and 8 do not tell what their
 * action does, so those kinds only close the snackbar.
 */
public final class ActionHolder implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ActionHolder(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // target is cast to the runnable type that goes with the kind, so an ActionHolder of kind
        // 6 or 7 built with any other target throws ClassCastException when tapped.
        switch (this.kind) {
            case 6:
                ((ScannerSnackbarRunnable) this.target).activity.openQrScannerStore();
                return;
            case 7:
                ((AlternativeProSnackbarRunnable) this.target).owner.target.runOnUiThread(new ShowAlternativeSnackbarRunnable(this));
                return;
            default:
                return;
        }
    }
}
