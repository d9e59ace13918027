// Stand-in for the AdMob SDK (Google Mobile Ads): not the real library. The app only receives it.
package com.google.android.gms.ads.initialization;

/**
 * Declares no methods, where the SDK's interface has getAdapterStatusMap.
 */
public interface InitializationStatus {
}
