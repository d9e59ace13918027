/*
 * When ad initialization completes, creates an AdRequest.Builder, stores it and one request built
 * from it on the activity, and starts a banner load. BannerLoader later builds its own request
 * from this stored builder, so the builder has to be set before a banner load can succeed.
 */
package app.mirror.ui;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

public final class AdInitListener implements OnInitializationCompleteListener {
    public final MainActivity mainActivity;

    public AdInitListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
        AdRequest.Builder builder = new AdRequest.Builder();
        MainActivity mainActivity = this.mainActivity;
        mainActivity.adRequestBuilder = builder;
        mainActivity.adRequest = builder.build();
        // The showIntroDone preference defaults to false, so until the intro has been completed no
        // banner load is started here.
        if (mainActivity.prefs.getBoolean("showIntroDone", false)) {
            mainActivity.runOnUiThread(new BannerLoader(mainActivity));
        }
    }
}
