/*
 * Touches a view of the owner's activity, so it must run on the UI thread, and
 * owner.activity.loadingView must be non-null by then or it throws NullPointerException.
 */
package app.mirror.ui;

import android.view.View;

/**
 * Both types make loadingView visible, so the type value has no effect.
 */
public final class LoadingShowRunnable implements Runnable {
    public final AppOpenAdCallback owner;
    public final int type;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                this.owner.activity.loadingView.setVisibility(View.VISIBLE);
                return;
            default:
                this.owner.activity.loadingView.setVisibility(View.VISIBLE);
        }
    }

    public LoadingShowRunnable(AppOpenAdCallback owner, int type) {
        this.type = type;
        this.owner = owner;
    }
}
