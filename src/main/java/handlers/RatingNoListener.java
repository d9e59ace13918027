/*
 * Turns the rating reminder off for good, both in the running activity and in the shared
 * preferences, whichever dialog button it is attached to.
 */
package handlers;

import android.content.DialogInterface;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * "No, thanks" in the rating and the feedback dialogs: the rating prompt is not shown again
 * (preference "ratingRemindLater" off, which onResume loads into the ratingRemindLater field).
 */
public final class RatingNoListener implements DialogInterface.OnClickListener {
    public final MainActivityBase activity;

    public RatingNoListener(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The field covers the rest of this session and the stored preference covers later starts;
        // commit() writes synchronously on the UI thread before the dialog closes.
        activity.ratingRemindLater = false;
        activity.prefsEditor.putBoolean("ratingRemindLater", false);
        activity.prefsEditor.commit();
    }
}
