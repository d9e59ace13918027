/*
 * Listener that records, on the activity, that the rewarded ad's reward was earned. The only
 * effect is a flag that the dismissal handling reads afterwards.
 */
package review;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * The reward listener of the rewarded ad (MainActivity.rewardListener). When the user earns the
 * reward it sets appOpenAdShowing, which AdCallback reads on dismissal to continue after the ad.
 */
public final class RewardEarnedListener implements OnUserEarnedRewardListener {
    public final MainActivity activity;

    public RewardEarnedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onUserEarnedReward(RewardItem rewardItem) {
        // Only ever set to true here; the reward item's type and amount are not looked at.
        this.activity.appOpenAdShowing = true;
    }
}
