/*
 * Runs the visibility changes and reloads that BannerAdListener requests, reaching the activity
 * through the listener's owning BannerLoader.
 */
package app.mirror.ui;

import android.view.View;
import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * Type 0 shows both containers. Type 1 reloads the banner. Any other type hides the call-to-action
 * (GONE) and leaves only the banner visible.
 */
public final class BannerVisibilityRunnable implements Runnable {
    public final BannerAdListener owner;
    public final int type;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                this.owner.owner.activity.adLayout.setVisibility(View.VISIBLE);
                this.owner.owner.activity.bannerLayout.setVisibility(View.VISIBLE);
                break;
            // Reloading posts a fresh BannerLoader, which repeats the adLoading check and rebuilds
            // the AdView. BannerAdListener schedules this 30 seconds after a failed load.
            case 1:
                MainActivity mainActivity = this.owner.owner.activity;
                mainActivity.runOnUiThread(new BannerLoader(mainActivity));
                break;
            // Reached with type 2 from onAdLoaded.
            default:
                this.owner.owner.activity.adLayout.setVisibility(View.GONE);
                this.owner.owner.activity.bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    public BannerVisibilityRunnable(BannerAdListener owner, int type) {
        this.type = type;
        this.owner = owner;
    }
}
