/*
 * Shows a snackbar on the main activity when AdCallback kind 0 sees a rewarded ad dismissed while
 * neither the app open nor the interstitial flag is set.
 */
package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import app.actions.ActionHolder;

    public final class NotifySnackbarRunnable implements Runnable {
        public final AdCallback source;

        public NotifySnackbarRunnable(AdCallback adCallback) {
            this.source = adCallback;
        }

        @Override
        public final void run() {
            MainActivity activity = (MainActivity) this.source.host;
            Snackbar snackbar = Snackbar.make(activity.topSnackbarAnchor, activity.getResources().getString(2131820882), Snackbar.LENGTH_LONG);
            snackbar.show();
            // Replaces LENGTH_LONG with 10000 ms after show. NotifySnackbarCallback receives the
            // snackbar's shown and dismissed events, and the action button runs ActionHolder kind
            // 3 with this runnable.
            snackbar.setDuration(10000);
            snackbar.addCallback(new NotifySnackbarCallback());
            snackbar.setAction(activity.getResources().getString(2131820876), new ActionHolder(this, 3));
            View view = snackbar.getView();
            view.setBackgroundColor(activity.getResources().getColor(2131099715));
            // Styling goes through the same helper as the error snackbar, but with 4 where that
            // one passes 5.
            app.core.Helpers.styleAndShow(((TextView) view.findViewById(R.id.snackbar_text)), -1, 4, snackbar);
        }
    }
