// Stand-in for the AdMob SDK (Google Mobile Ads): not the real library. A load answers with a plain
// placeholder ad; show() reports shown, the reward of the watched placeholder, then dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.PlaceholderAds;

public class RewardedAd {
    private static final RewardItem PLACEHOLDER_REWARD = new RewardItem() { };

    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        PlaceholderAds.answerLoad("RewardedAd", adUnitId, loadCallback, new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // The reward runs on every show, with no amount or type, where the SDK grants it only once
        // the user has earned it.
        Runnable reward = rewardListener == null ? null : () -> rewardListener.onUserEarnedReward(PLACEHOLDER_REWARD);
        if (PlaceholderAds.show("RewardedAd", shown, fullScreenContentCallback, reward)) {
            shown = true;
        }
    }
}
