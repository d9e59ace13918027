package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.core.Helpers;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows the offline message on topSnackbarAnchor. It must run on the UI thread because it creates and
 * styles views.
 */
public final class OfflineSnackbarRunnable implements Runnable {
    public final MainActivityBase activity;

    public OfflineSnackbarRunnable(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivityBase activity = this.activity;

        Snackbar snackbar = Snackbar.make(activity.topSnackbarAnchor, activity.getResources().getString(R.string.offline_message), Snackbar.LENGTH_LONG);
        snackbar.show();
        snackbar.setDuration(12000);

        // The view will contain a TextView
        View snackBarView = snackbar.getView();
        // The background is set on the snackbar's root view. The text view is looked up by its
        // material id, snackbar_text.
        snackBarView.setBackgroundColor(activity.getResources().getColor(R.color.bar_background));
        Helpers.styleAndShow((TextView) snackBarView.findViewById(R.id.snackbar_text), Color.WHITE, 5, snackbar);
    }
}
