package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import listeners.ActionHolder;

    public final class NotifySnackbarRunnable implements Runnable {
        public final AdCallback source;

        public NotifySnackbarRunnable(AdCallback adCallback) {
            this.source = adCallback;
        }

        @Override
        public final void run() {
            // The callback's host must be a MainActivity here, otherwise the cast fails on the UI
            // thread.
            MainActivity activity = (MainActivity) this.source.host;
            Snackbar snackbar = Snackbar.g(activity.coordinatorLayout, activity.getResources().getString(2131820882));
            snackbar.i();
            snackbar.e = 10000;
            snackbar.j(new SnackbarCallback2());
            // The action button is handled by ActionHolder with kind 3, which reaches back to this
            // runnable.
            snackbar.h(activity.getResources().getString(2131820876), new ActionHolder(this, 3));
            View view = snackbar.c;
            view.setBackgroundColor(activity.getResources().getColor(2131099715));
            com.google.android.gms.internal.ads.a_2.q(((TextView) view.findViewById(R.id.snackbar_text)), -1, 4, snackbar);
        }
    }
