package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.internal.ads.a_2;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Shows message in a snackbar on activity.snackbarParent. It builds and styles views, so it has to
 * run on the UI thread.
 */
public final class ShowSnackbarTask2 implements Runnable {
    public final MainActivityBase activity;
    public final String message;

    public ShowSnackbarTask2(MainActivityBase baseRemoteActivity, String str) {
        this.activity = baseRemoteActivity;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivityBase baseRemoteActivity = this.activity;
        Snackbar snackbar = Snackbar.g(baseRemoteActivity.snackbarParent, this.message);
        snackbar.i();
        snackbar.e = 8000;
        snackbar.j(new DismissSnackbarCallback());
        View view = snackbar.c;
        view.setBackgroundColor(baseRemoteActivity.getResources().getColor(2131099714));
        a_2.q((TextView) view.findViewById(R.id.snackbar_text), -1, 3, snackbar);
    }
}
