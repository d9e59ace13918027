/*
 * Makes the loading view visible on the activity of the AppOpenAdCallback that hosts the given
 * AdCallback. Every type does the same, and the cast throws ClassCastException if the host is of
 * another type.
 */
package app.mirror.ui;

import android.view.View;

public final class ViewShowRunnable implements Runnable {
    public final AdCallback owner;
    public final int type;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((AppOpenAdCallback) this.owner.host).activity.loadingView.setVisibility(View.VISIBLE);
                break;
            default:
                ((AppOpenAdCallback) this.owner.host).activity.loadingView.setVisibility(View.VISIBLE);
        }
    }

    public ViewShowRunnable(AdCallback owner, int type) {
        this.type = type;
        this.owner = owner;
    }
}
