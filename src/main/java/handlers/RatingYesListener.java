/*
 * Turns the rating reminder off, then sends the user to the app's store listing for its own
 * package name. It tries the market scheme first and falls back to the web address. If neither can
 * be opened, it only logs an error.
 */
package handlers;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * "Rate now" in the rating dialog: the prompt is not shown again (preference
 * "ratingRemindLater" off) and the app's store page opens, in a browser if no store app takes the
 * market link.
 */
public final class RatingYesListener implements DialogInterface.OnClickListener {
    public final MainActivityBase activity;

    public RatingYesListener(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The reminder is switched off before any launch is tried, so it stays off even when no
        // store or browser opens.
        activity.ratingRemindLater = false;
        activity.prefsEditor.putBoolean("ratingRemindLater", false);
        activity.prefsEditor.commit();
        String packageName = activity.getPackageName();
        // The market scheme is handled only by a store app; without one, startActivity throws
        // ActivityNotFoundException.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // The web form of the same listing needs only a browser; its failure is the last case
            // and is merely logged.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "No store app or browser to rate the app");
            }
        }
    }
}
