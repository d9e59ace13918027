package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * Type 0 shows both containers. Type 1 reloads the banner. Any other type hides the call-to-action
 * (8, GONE) and leaves only the banner visible.
 */
public final class BannerVisibilityRunnable implements Runnable {
    public final BannerAdListener owner;
    public final int type;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                BannerAdListener bannerAdListener = this.owner;
                bannerAdListener.owner.activity.adLayout.setVisibility(0);
                this.owner.owner.activity.bannerLayout.setVisibility(0);
                break;
            case 1:
                MainActivity mainActivity = this.owner.owner.activity;
                mainActivity.runOnUiThread(new BannerLoader(mainActivity));
                break;
            default:
                BannerAdListener bannerAdListener2 = this.owner;
                bannerAdListener2.owner.activity.adLayout.setVisibility(8);
                this.owner.owner.activity.bannerLayout.setVisibility(0);
        }
    }

    public BannerVisibilityRunnable(BannerAdListener owner, int type) {
        this.type = type;
        this.owner = owner;
    }
}
