/*
 * Shows a long error snackbar on the mirroring activity, which is reached through the outer
 * AudioRestartRunnable, its MirrorTask and that task's owner. After show, the duration is set to
 * 5000 ms and the background is colored from a resource. The text view is then styled through
 * Helpers.styleAndShow.
 */
package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

    public final class ErrorSnackbarRunnable implements Runnable {
        public final AudioRestartRunnable outer;

        public ErrorSnackbarRunnable(AudioRestartRunnable audioRestartRunnable) {
            this.outer = audioRestartRunnable;
        }

        @Override
        public final void run() {
            MirrorTask mirrorTask = this.outer.outer;
            Snackbar snackbar = Snackbar.make(mirrorTask.owner.activity.topSnackbarAnchor, mirrorTask.owner.activity.getResources().getString(2131821111), Snackbar.LENGTH_LONG);
            snackbar.show();
            snackbar.setDuration(5000);
            View view = snackbar.getView();
            view.setBackgroundColor(mirrorTask.owner.activity.getResources().getColor(2131099714));
            app.core.Helpers.styleAndShow(((TextView) view.findViewById(R.id.snackbar_text)), -1, 5, snackbar);
        }
    }
