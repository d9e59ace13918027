/*
 * Builds a snackbar on the activity's top anchor whose message depends on the Android version,
 * then shows it. It then sets a 5000 ms duration, a callback, the action and the styling, with the
 * final display handled by Helpers.styleAndShow.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import app.core.Helpers;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

import app.actions.ActionHolder;

/**
 * Shows a snackbar with an action button on topSnackbarAnchor. The action is ActionHolder tag 8.
 */
public final class ShowPermissionSnackbarTask implements Runnable {
    public final MainActivityBase activity;

    public ShowPermissionSnackbarTask(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Snackbar snackbar;
        // API level 29 is Android 10; devices below it get one message string and 29 or later get
        // the other.
        if (Build.VERSION.SDK_INT < 29) {
            snackbar = Snackbar.make(this.activity.topSnackbarAnchor, this.activity.getResources().getString(2131821172), Snackbar.LENGTH_LONG);
        } else {
            snackbar = Snackbar.make(this.activity.topSnackbarAnchor, this.activity.getResources().getString(2131821171), Snackbar.LENGTH_LONG);
        }
        snackbar.show();
        // Set after show(), so the 5000 ms replaces the LENGTH_LONG passed to make; the action and
        // styling are likewise applied to a snackbar already showing.
        snackbar.setDuration(5000);
        snackbar.addCallback(new TimedSnackbarCallback());
        snackbar.setAction(this.activity.getResources().getString(2131821170), new ActionHolder(this, 8));
        View view = snackbar.getView();
        view.setBackgroundColor(this.activity.getResources().getColor(R.color.colorAccentDark));
        // The message view is found inside the snackbar's own layout by R.id.snackbar_text after
        // the background has been recoloured.
        Helpers.styleAndShow((TextView) view.findViewById(R.id.snackbar_text), -1, 3, snackbar);
    }
}
