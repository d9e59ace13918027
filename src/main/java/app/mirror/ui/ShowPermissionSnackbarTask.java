package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.internal.ads.a_2;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

import app.mirror.ui.base.ActionHolder;

/**
 * Shows a snackbar with an action button on contentView, not on snackbarParent. The action is
 * ActionHolder tag 8.
 */
public final class ShowPermissionSnackbarTask implements Runnable {
    public final MainActivityBase activity;

    public ShowPermissionSnackbarTask(MainActivityBase baseRemoteActivity) {
        this.activity = baseRemoteActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Snackbar snackbar;
        // Below API 29 (Android 10) a different message string is chosen; both builds use the same
        // anchor and the same styling.
        if (Build.VERSION.SDK_INT < 29) {
            snackbar = Snackbar.g(this.activity.contentView, this.activity.getResources().getString(2131821172));
        } else {
            snackbar = Snackbar.g(this.activity.contentView, this.activity.getResources().getString(2131821171));
        }
        snackbar.i();
        snackbar.e = 5000;
        snackbar.j(new TimedSnackbarCallback());
        snackbar.h(this.activity.getResources().getString(2131821170), new ActionHolder(this, 8));
        View view = snackbar.c;
        view.setBackgroundColor(this.activity.getResources().getColor(2131099714));
        a_2.q((TextView) view.findViewById(R.id.snackbar_text), -1, 3, snackbar);
    }
}
