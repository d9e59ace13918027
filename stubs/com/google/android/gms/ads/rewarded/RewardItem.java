// Stand-in for the AdMob SDK (Google Mobile Ads): not the real library. The app only receives it.
package com.google.android.gms.ads.rewarded;

/**
 * Declares no methods, where the SDK's has getAmount and getType.
 */
public interface RewardItem {
}
