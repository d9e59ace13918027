/*
 * Runs the follow-up steps that BannerLoader requests. Types 0 and 4 and above post a new
 * BannerLoader for the same activity, and types 1 to 3 make both adLayout and bannerLayout
 * visible.
 */
package app.mirror.ui;

import android.view.View;
import de.zallarex.screen.mirroring.app.roku.MainActivity;

public final class UiUpdateRunnable implements Runnable {
    public final BannerLoader owner;
    public final int type;

    @Override
    public final void run() {
        switch (this.type) {
            // BannerLoader uses 0 for its one-second adLoading poll and 4 for its two-second retry
            // when no request builder exists.
            case 0:
                MainActivity mainActivity = this.owner.activity;
                mainActivity.runOnUiThread(new BannerLoader(mainActivity));
                break;
            // Types 1, 2 and 3 act the same. BannerLoader uses them for an invalid ad size, a null
            // request and a null builder.
            case 1:
                this.owner.activity.adLayout.setVisibility(View.VISIBLE);
                this.owner.activity.bannerLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.owner.activity.adLayout.setVisibility(View.VISIBLE);
                this.owner.activity.bannerLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.owner.activity.adLayout.setVisibility(View.VISIBLE);
                this.owner.activity.bannerLayout.setVisibility(View.VISIBLE);
                break;
            default:
                MainActivity mainActivity2 = this.owner.activity;
                mainActivity2.runOnUiThread(new BannerLoader(mainActivity2));
        }
    }

    public UiUpdateRunnable(BannerLoader owner, int type) {
        this.type = type;
        this.owner = owner;
    }
}
