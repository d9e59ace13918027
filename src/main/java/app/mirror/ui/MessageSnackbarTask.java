/*
 * Holds an activity and a message fixed at construction. When run, it shows that message for eight
 * seconds on the dark accent colour with white text of at most three lines.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.view.View;
import android.widget.TextView;

import app.core.Helpers;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows message in a snackbar on activity.topSnackbarAnchor. It builds and styles views, so it has to
 * run on the UI thread.
 */
public final class MessageSnackbarTask implements Runnable {
    public final MainActivityBase activity;
    public final String message;

    public MessageSnackbarTask(MainActivityBase activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Snackbar snackbar = Snackbar.make(this.activity.topSnackbarAnchor, this.message, Snackbar.LENGTH_LONG);
        snackbar.show();
        // Set after the first show, this 8000 ms replaces the LENGTH_LONG given to make.
        snackbar.setDuration(8000);
        snackbar.addCallback(new MessageSnackbarCallback());
        View view = snackbar.getView();
        view.setBackgroundColor(this.activity.getResources().getColor(R.color.colorAccentDark));
        // -1 is the colour int of opaque white, and 3 caps the message at three lines.
        Helpers.styleAndShow((TextView) view.findViewById(R.id.snackbar_text), -1, 3, snackbar);
    }
}
