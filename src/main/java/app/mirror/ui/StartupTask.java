package app.mirror.ui;

import com.google.android.gms.ads.MobileAds;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

public final class StartupTask implements Runnable {
    // Selects which action run() performs
    public final int taskId;
    public final MainActivity activity;

    public StartupTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // taskId 0 initializes Mobile Ads; every other value loads the app-open ad, so unknown IDs
        // do too.
        switch (this.taskId) {
            case 0:
                MobileAds.initialize(this.activity, new AdInitListener(this.activity));
                return;
            default:
                this.activity.loadAppOpenAd();
                return;
        }
    }
}
