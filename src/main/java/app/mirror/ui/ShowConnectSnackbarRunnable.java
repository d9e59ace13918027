package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import app.core.Helpers;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows a snackbar asking the user to turn on the device.
 */
public final class ShowConnectSnackbarRunnable implements Runnable {
    public final HttpResultCallback holder;
    public  ShowConnectSnackbarRunnable(HttpResultCallback holder) {
        this.holder = holder;
    }


    /**
     * Touches views, so it has to run on the UI thread. The snackbar is anchored to
     * holder.activity.topSnackbarAnchor.
     */
    @Override
    public final void run() {
        MainActivity activity =  holder.activity;
        Snackbar snackbar = Snackbar.make(activity.topSnackbarAnchor, activity.getResources().getString(R.string.turn_on_device), Snackbar.LENGTH_LONG);
        snackbar.show();
        snackbar.setDuration(8000);
        View view = snackbar.getView();
        // Uses the same darker_14 background as the device-ready snackbar.
        view.setBackgroundColor(activity.getResources().getColor(R.color.darker_14));
        Helpers.styleAndShow((TextView) view.findViewById(R.id.snackbar_text), -1, 10, snackbar);
    }
}
