/*
 * Tests the activity's ad flow through log lines written under the AdsStandIn tag. An app-open ad
 * is shown on resume and followed by the deal overlay, a banner appears once loaded, and a failed
 * rewarded load falls back to an interstitial without the early-close snackbar.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import app.mirror.ui.RewardedLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The banner, the app-open ad on resume, and a failed rewarded load falling back to an interstitial. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Substring match, unlike the whole-message matches in the other tests, since ad log lines may
     * carry more text after the phrase.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsStandIn")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void appOpenAdOnResumeIsShownThenTheDealOverlayUntilContinue() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        // The first start shows no app-open ad; only a later resume does.
        assertFalse(logged("AppOpenAd showing placeholder"));

        // Pause then resume is the path that triggers the app-open ad.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("AppOpenAd placeholder dismissed"));
        assertFalse(activity.appOpenLoading);
        assertFalse(activity.purchaseInProgress);
        // Once the ad is dismissed, the deal overlay shows, and the continue button hides it
        // again.
        assertEquals(View.VISIBLE, activity.dealLayout.getVisibility());

        activity.findViewById(R.id.continueButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.dealLayout.getVisibility());
    }

    @Test
    public void bannerOfAReturningUserOnWifiIsShownOnceLoaded() throws Exception {
        // Both presets must be in place before the activity is built, since the banner decision is
        // made during startup.
        MainScreen.returningUserOnLoopback();
        MainScreen.onWifi();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ad load finishes asynchronously; the extra idle then lets layout give the banner a
        // real height.
        MainScreen.await(() -> logged("AdView loaded placeholder"));
        MainScreen.idle();

        assertTrue(activity.adView.isShown());
        assertTrue(activity.adView.getHeight() > 0);
    }

    @Test
    public void failedRewardedLoadFallsBackToAnInterstitialAndCarriesOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty unit id is passed straight to RewardedAd.load with the app's own callback,
        // driving the failure branch.
        RewardedAd.load(activity, "", activity.adRequest, new RewardedLoadCallback(activity));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logged("RewardedAd load failed"));
        assertTrue(logged("InterstitialAd placeholder dismissed"));
        // The interstitial path sets this flag, and no rewarded ad is kept after the failure.
        assertTrue(activity.interstitialAdShowing);
        assertEquals(null, activity.rewardedAd);
        // Carried on after the ad: no "ad closed too early" snackbar.
        assertFalse(hasText(activity.getWindow().getDecorView(), activity.getString(R.string.ad_snackbar_not_rewarded_msg)));
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text, visible or not.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
