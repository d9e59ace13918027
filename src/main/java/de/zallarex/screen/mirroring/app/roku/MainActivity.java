/*
 * Handles the main screen's billing, ads and purchase outcomes on top of MainActivityBase, which
 * owns many fields used here (dealLayout, prefsEditor, appContext, analytics, isHdEnabled,
 * purchaseSource). initBilling makes a BillingController that points back at this activity.
 * handlePurchaseRequest runs once per instance and either asks the user first, restores purchases
 * or launches the purchase flow. onPurchasesUpdated takes the billing result, acknowledges and
 * unlocks the pro subscription, and otherwise shows a dialog. Failures log Firebase events with
 * device, OS and installer details. loadAppOpenAd loads only on the main thread and shows a
 * spinner that dismissAdLoadingDialog closes.
 */
package de.zallarex.screen.mirroring.app.roku;

import review.RewardEarnedListener;

import requests.AcknowledgeParams;

import payments.DialogButtonListener;
import payments.PurchaseClient;
import payments.PurchaseResult;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import app.core.Helpers;

import app.core.AppStatus;
import app.mirror.ui.AdCallback;
import app.mirror.ui.AppOpenAdCallback;
import app.mirror.ui.CancelDispatchListener;
import app.mirror.ui.DeviceConnectionListener;
import app.mirror.ui.DeviceListItemClickListener;
import app.mirror.ui.DiscoveryEventListener;
import app.mirror.ui.GlobalLayoutDispatchListener;
import app.mirror.ui.MainSetupTask;
import app.mirror.ui.MirrorTaskRunnable;
import app.mirror.ui.PurchaseErrorReporter;
import app.mirror.ui.RateAppClickListener;
import app.mirror.ui.SetupSnackbarTask;
import app.mirror.ui.DialogHost;
import app.mirror.ui.StartupTask;
import app.mirror.ui.ToggleClickListener;
import app.mirror.ui.UiRunnable;
import mirror.UpdateHandler;

import billing.BillingController;

import callbacks.IndexedCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends MainActivityBase  implements DialogButtonListener{
  public final static int defaultState = 0;
  public BillingController billingManager;
  public AdRequest.Builder adRequestBuilder;
  public AdRequest adRequest;
  public RewardedAd rewardedAd;
  public AdCallback adCallback;
  public RewardEarnedListener rewardListener;
  public UpdateHandler updateHandler;
  public InterstitialAd interstitialAd;
  /**
   * Spinner shown while an app-open ad loads. It is null until showAdLoadingDialog first runs and
   * is replaced by a new dialog on each call.
   */
  public ProgressDialog adLoadingDialog;
  public boolean interstitialAdShowing;
  public boolean appOpenAdShowing;
  public AdView adView;
  public RelativeLayout adLayout;
  public RelativeLayout bannerLayout;
  /**
   * Set by the first handlePurchaseRequest. Every later call returns at once, so the dialog,
   * restore or purchase flow starts at most once per activity instance.
   */
  public boolean startupHandled;
  public boolean adLoading;
  /**
   * True while an app-open ad load is pending. loadAppOpenAd ignores calls while it is set, and it
   * clears the flag itself on every path that does not reach AppOpenAd.load.
   */
  public boolean appOpenLoading;
  public boolean purchaseInProgress;
  public long lastClickTime;
  public boolean initialized;
  public boolean mirroringStarted;
  public boolean deviceConnected;
  public boolean streamRunning;
  public boolean reconnecting;
  public boolean discoveryStarted;
  public boolean dialogVisible;
  public boolean permissionRequested;
  public boolean firstStart;
  public boolean screenLocked;
  public boolean receiverRegistered;
  public boolean wifiConnected;
  public int connectionAttempts;
  public int selectedDeviceIndex;
  public long lastAdTime;
  public boolean adsInitialized;
  public int adInterval;
  public View loadingView;
  public ProgressDialog progressDialog;
  public ProgressDialog connectProgressDialog;


  /**
   * Only sets defaults. The layout isn't inflated yet, so views and ad containers are bound later,
   * in initAds and the base class. The listeners built here keep a reference to this activity.
   */
  public MainActivity() {
    lastClickTime = -1L;
    initialized = false;
    mirroringStarted = false;
    deviceConnected = false;
    streamRunning = false;
    audioEnabled = false;
    reconnecting = false;
    discoveryStarted = false;
    dialogVisible = false;
    permissionRequested = false;
    firstStart = true;
    audioRequestCount = 0;
    screenLocked = false;
    serviceBound = false;
    receiverRegistered = false;
    wifiConnected = false;
    connectionAttempts = 0;
    selectedDeviceIndex = -1;
    lastAdTime = -1L;
    adsInitialized = false;
    isHdEnabled = false;
    clientIp = "";
    purchaseSource = "unknown";
    defaultSoundDelay = 50;
    // Fields ending in Ms are milliseconds: the sound delay tops out at 3000 ms (3 s), and
    // connectTimeoutMs allows 20000 ms (20 s).
    maxSoundDelayMs = 3000;
    soundDelayMs = 0;
    defaultCompressionRate = 50;
    defaultResolutionRate = 720;
    frameRequested = true;
    ratingRemindLater = false;
    lastBitmap = null;
    isImageReady = false;
    audioRequestCount = 0;
    connectTimeoutMs = 20000;
    pendingFrames = new ArrayList<>();
    isSendingFrame = false;
    port = 0;
    mirrorId = "";
    frameCount = 0;
    httpClient = null;
    localIpAddress = "";
    gatewayIp = "";
    serverUrl = "";
    placeholderImageRes = R.raw.jpg1x1;
    firstDeviceIp = "";
    receiverName = "Unknown";
    deviceName = "Unknown";
    lastError = "";
    allowStartWithoutConnection = false;
    appId = "274144";
    devAppId = "dev";
    adInterval = 30000;
    chromeStartRawId = R.raw.chrome_start;
    // DeviceListItemClickListener gets kind 0. The list, connection and discovery listeners are
    // created once per activity instance.
    itemClickListener = new DeviceListItemClickListener(this,0);
    deviceListener = new DeviceConnectionListener(this);
    discoveryListener = new DiscoveryEventListener(this);
    startupHandled = false;
    adLoading = false;
    appOpenLoading = false;
    purchaseInProgress = false;
  }

  // After a purchase that failed or was cancelled on an intro purchase page (2 or 4), the intro goes
  // on with that page's Next button.
  public static void clickVisibleButton(MainActivity activity) {
    if (activity.introPage2Layout.getVisibility() == View.VISIBLE) {
      activity.findViewById(R.id.introPage2Button2).performClick();
      return;
    }
    // Page 2 wins when both pages are visible. With neither visible, the intro is left as it is.
    if (activity.introPage4Layout.getVisibility() == View.VISIBLE) {
      activity.introPage4NextButton.performClick();
    }
  }

  @Override
  public final void initBilling() {
    // The controller gets its activity before initBillingClient runs, so that reference is already
    // in place while the client is set up.
    this.billingManager = new BillingController();
    this.billingManager.activity = this;
    this.billingManager.initBillingClient();
  }

  @Override
  public final void initRewardListener() {
    this.rewardListener = new RewardEarnedListener(this);
  }

  @Override
  public final void initAds() {
    // The app-open ad's callbacks show the deal overlay (continue / go pro) under this name.
    this.loadingView = this.dealLayout;
    // The rewarded and interstitial ads' content callback: continue after the ad, else the notice.
    this.adCallback = new AdCallback(this, 0);
    // StartupTask kind 0 is posted to the UI thread. Kind 1 is the task loadAppOpenAd posts when
    // it is called off that thread.
    this.runOnUiThread(new StartupTask(this, 0));
    // The banner's containers; adLoading is set once the container has been laid out.
    this.adLayout = this.findViewById(R.id.adLayout);
    this.bannerLayout = this.findViewById(R.id.bannerLayout);
    this.bannerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutDispatchListener(this, 0));
  }

  // Closes the "loading" dialog that showAdLoadingDialog shows, on every ad loaded/shown/failed path.
  public final void dismissAdLoadingDialog() {
    // adLoadingDialog is null when no load has shown the spinner, and a dialog that failed to show
    // or was already dismissed isn't showing, hence both checks.
    if (this.adLoadingDialog != null && this.adLoadingDialog.isShowing()) {
      this.adLoadingDialog.dismiss();
    }
  }

  // Mirroring goes on after the rewarded ad (or without it when none loaded).
  public final void startMirroringSession() {
    this.startMirroring();
  }

  /**
   * Does the same as startMirroringSession: both only call startMirroring.
   */
  public final void continueAfterAd() {
    this.startMirroring();
  }

  @Override
  public final void refreshUi() {
    // May be called off the UI thread; the work itself runs there as UiRunnable kind 4.
    this.runOnUiThread(new UiRunnable(this, 4));
  }

  /**
   * getPackageInfo throws NameNotFoundException when the package isn't installed, so the catch
   * gives the false answer. Flags 0 requests no extra package data.
   */
  private static boolean isPackageInstalled(Context context, String packageName) {
    try {
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  @Override
  public final void handlePurchaseRequest(boolean marketAvailable) {
    if (this.startupHandled) {
      return;
    }
    // The flag is set before any dialog or billing call, so a call that arrives while the dialog
    // is still open is also ignored.
    this.startupHandled = true;

    final Handler handler = new Handler();
    // new Handler() binds to the calling thread's looper. UiRunnable kind 1 runs 1000 ms later
    // whichever branch follows, even if the dialog fails to show.
    handler.postDelayed(new UiRunnable(this, 1), 1000);


    // Ask first when the Huawei or Amazon app market is present
    if (marketAvailable
        && (AppStatus.isGooglePlayServicesAvailable(appContext) && isPackageInstalled(appContext, "com.huawei.appmarket")
            || AppStatus.isGooglePlayServicesAvailable(appContext) && isPackageInstalled(appContext, "com.amazon.venezia")
            || isPackageInstalled(appContext, "com.huawei.appmarket") && isPackageInstalled(appContext, "com.amazon.venezia"))) {
      // Reached when marketAvailable is true and at least two of Play services,
      // com.huawei.appmarket and com.amazon.venezia are present. For example, Play services plus
      // the Amazon store asks first, while Play services alone goes straight to restorePurchases.
      try {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
        alertDialogBuilder.setTitle(this.getResources().getString(R.string.app_name));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(this.getResources().getString(R.string.evaluation_info));
        // OK hands marketAvailable on to ToggleClickListener. Abort goes to RateAppClickListener
        // kind 0, and cancelling goes to CancelDispatchListener kind 0.
        alertDialogBuilder.setPositiveButton(this.getResources().getString(R.string.okay), new ToggleClickListener(this, marketAvailable));
        alertDialogBuilder.setNegativeButton(this.getResources().getString(R.string.abort), new RateAppClickListener(this, 0));
        alertDialogBuilder.setOnCancelListener(new CancelDispatchListener(this, 0));
        alertDialogBuilder.create().show();
      } catch (WindowManager.BadTokenException e) {
        Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
      }
    } else if (marketAvailable) {
      // marketAvailable without two stores restores purchases; without marketAvailable the
      // purchase flow is launched directly.
      this.billingManager.restorePurchases();
    } else {
      this.billingManager.launchPurchaseFlow();
    }

  }

  /**
   * Logs a purchase_error event when analytics is set, then shows errorMsg through DialogHost kind
   * 0. The dialog shows even when analytics is null.
   */
  public final void reportPurchaseFailure(String errorMsg) {
    if (this.analytics != null) {
      Bundle error = new Bundle();
      StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
      error.putString("device", deviceName.append(Build.MODEL).toString());
      // AppStatus.init is called again before each AppStatus getter, here and in every event built
      // below.
      AppStatus.init(appContext);
      error.putString("android_os", AppStatus.getSystemInfo());
      // Each value is cut with Helpers.truncate at 99. A null message is logged as the text
      // "errorMsg is null", while DialogHost still receives null.
      String errorKey = errorMsg != null ? Helpers.truncate(errorMsg, 99) : "errorMsg is null";
      error.putString("error_type", errorKey);
      AppStatus.init(appContext);
      String installerPackage = AppStatus.getInstallerPackage();
      AppStatus.init(appContext);
      String initiatingPackage = AppStatus.getInitiatingInstaller();
      // errorKey is reused for the installer and the initiator. TextUtils.isEmpty treats null and
      // empty alike, so either falls back to the "unknown" text.
      errorKey = "installer unknown";
      if (!TextUtils.isEmpty(installerPackage)) {
        errorKey = Helpers.truncate(installerPackage, 99);
      }

      error.putString("installer_package", errorKey);
      errorKey = "initiator unknown";
      if (!TextUtils.isEmpty(initiatingPackage)) {
        errorKey = Helpers.truncate(initiatingPackage, 99);
      }

      error.putString("initiating_package", errorKey);
      this.analytics.logEvent("purchase_error", error);
    }

    this.runOnUiThread(new DialogHost(this, errorMsg, 0));
  }

  /**
   * Logs the same purchase_error event as reportPurchaseFailure but shows the message with
   * DialogHost kind 1. When the deal overlay is visible, it also posts MirrorTaskRunnable kind 2.
   */
  public final void reportPurchaseError(String errorMsg ) {
    if (this.analytics != null) {
      Bundle error = new Bundle();
      StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
      error.putString("device", deviceName.append(Build.MODEL).toString());
      AppStatus.init(appContext);
      error.putString("android_os", AppStatus.getSystemInfo());
      String errorKey = errorMsg != null ? Helpers.truncate(errorMsg, 99) : "errorMsg is null";
      error.putString("error_type", errorKey);
      AppStatus.init(appContext);
      String installerPackage = AppStatus.getInstallerPackage();
      AppStatus.init(appContext);
      String initiatingPackage = AppStatus.getInitiatingInstaller();
      errorKey = "installer unknown";
      if (!TextUtils.isEmpty(installerPackage)) {
        errorKey = Helpers.truncate(installerPackage, 99);
      }

      error.putString("installer_package", errorKey);
      errorKey = "initiator unknown";
      if (!TextUtils.isEmpty(initiatingPackage)) {
        errorKey = Helpers.truncate(initiatingPackage, 99);
      }

      error.putString("initiating_package", errorKey);
      this.analytics.logEvent("purchase_error", error);
    }

    this.runOnUiThread(new DialogHost(this, errorMsg, 1));
    if (dealLayout.getVisibility() == View.VISIBLE) {
      this.runOnUiThread(new MirrorTaskRunnable(this, 2));
    }

  }

  @Override
  public final void loadAppOpenAd() {
      // Loading must start on the main thread. Any other thread posts StartupTask kind 1 to the UI
      // thread and returns.
      if (Looper.myLooper() != Looper.getMainLooper()) {
          this.runOnUiThread(new StartupTask(this, 1));
      } else if (!this.appOpenLoading) {
          this.appOpenLoading = true;
          // A finishing or destroyed activity can't host the spinner or the ad, so the load is
          // dropped and nothing is logged.
          if (!this.isFinishing() && !this.isDestroyed()) {
              if (this.adRequestBuilder != null) {
                  // A new AdRequest is built from the stored builder on every load.
                  this.adRequest = this.adRequestBuilder.build();
                  if (this.adRequest != null) {
                      String appOpenAdUnitId = this.getResources().getString(R.string.admob_ad_unit_appopen_id);
                      // The spinner is shown just before AppOpenAd.load, and AppOpenAdCallback
                      // receives the loaded ad or the failure.
                      this.showAdLoadingDialog();
                      AppOpenAd.load(this, appOpenAdUnitId, this.adRequest, new AppOpenAdCallback(this));
                  } else {
                      this.appOpenLoading = false;
                      // UiRunnable kind 2 handles a null request here; kind 3 handles a missing
                      // builder below.
                      this.runOnUiThread(new UiRunnable(this, 2));
                      if (this.analytics != null) {
                          Bundle errorParams = new Bundle();
                          StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
                          errorParams.putString("device", deviceName.append(Build.MODEL).toString());
                          AppStatus.init(appContext);
                          errorParams.putString("android_os", AppStatus.getSystemInfo());
                          String errorType = "App Open Ad -loadAppOpenAd: admobAdRequest is null";
                          // The message is exactly 50 characters, so this cap keeps all of it.
                          // Math.min keeps substring in range if the text ever gets shorter.
                          String truncatedErrorType = errorType.substring(0, Math.min(errorType.length(), 50));
                          errorParams.putString("error_type", truncatedErrorType);
                          AppStatus.init(appContext);
                          String installerPackage = AppStatus.getInstallerPackage();
                          AppStatus.init(appContext);
                          String initiatingPackage = AppStatus.getInitiatingInstaller();
                          String defaultInstaller = "installer unknown";
                          if (!TextUtils.isEmpty(installerPackage)) {
                              defaultInstaller = Helpers.truncate(installerPackage, 99);
                          }
                          errorParams.putString("installer_package", defaultInstaller);
                          String defaultInitiator = "initiator unknown";
                          if (!TextUtils.isEmpty(initiatingPackage)) {
                              defaultInitiator = Helpers.truncate(initiatingPackage, 99);
                          }
                          errorParams.putString("initiating_package", defaultInitiator);
                          this.analytics.logEvent("ad_error", errorParams);
                      }
                  }
              } else {
                  this.appOpenLoading = false;
                  this.runOnUiThread(new UiRunnable(this, 3));
                  if (this.analytics != null) {
                      Bundle errorParams = new Bundle();
                      StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
                      errorParams.putString("device", deviceName.append(Build.MODEL).toString());
                      AppStatus.init(appContext);
                      errorParams.putString("android_os", AppStatus.getSystemInfo());
                      String errorType = "App Open Ad - loadAppOpenAd: adRequestBuilder is null";
                      // This message is 53 characters long, equal to the cap, so nothing is cut.
                      String truncatedErrorType = errorType.substring(0, Math.min(errorType.length(), 53));
                      errorParams.putString("error_type", truncatedErrorType);
                      AppStatus.init(appContext);
                      String installerPackage = AppStatus.getInstallerPackage();
                      AppStatus.init(appContext);
                      String initiatingPackage = AppStatus.getInitiatingInstaller();
                      String defaultInstaller = "installer unknown";
                      if (!TextUtils.isEmpty(installerPackage)) {
                          defaultInstaller = Helpers.truncate(installerPackage, 99);
                      }
                      errorParams.putString("installer_package", defaultInstaller);
                      String defaultInitiator = "initiator unknown";
                      if (!TextUtils.isEmpty(initiatingPackage)) {
                          defaultInitiator = Helpers.truncate(initiatingPackage, 99);
                      }

                      errorParams.putString("initiating_package", defaultInitiator);
                      this.analytics.logEvent("ad_error", errorParams);
                  }
              }

          } else {
              this.appOpenLoading = false;
          }
      }
  }

  @Override
  public final void showAdLoadingDialog() {
      try {
          this.adLoadingDialog = new ProgressDialog(appContext);
          this.adLoadingDialog.setIndeterminate(true);
          this.adLoadingDialog.setMessage(this.getResources().getString(R.string.loading));
          this.adLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          this.adLoadingDialog.setCancelable(false);
          this.adLoadingDialog.show();
      } catch (WindowManager.BadTokenException e) {
          Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
      }

  }

  /**
   * Routes by response code, matching Play Billing's OK (0), USER_CANCELED (1) and
   * ITEM_ALREADY_OWNED (7). Code 0 with a list inspects the purchase, 7 unlocks pro without a
   * success event, 1 posts PurchaseErrorReporter, and any other code is logged and shown.
   */
  public final void onPurchasesUpdated(PurchaseResult billingResult, List purchaseList)
  {
    int responseCode = billingResult.responseCode;
    Purchase purchase;
    // The deal overlay is handled with MirrorTaskRunnable kind 2 before the code is looked at, so
    // this happens on every result.
    if (this.dealLayout.getVisibility() == android.view.View.VISIBLE) {
      this.runOnUiThread(new MirrorTaskRunnable(this, 2));
    }

    int purchaseState = 1;
      Bundle errorSuccess;
      if (responseCode == 0 && purchaseList != null) {
          // Only the first purchase in the list, and below only its first SKU, are examined.
          purchase = (Purchase)purchaseList.get(0);
          String purchaseStateString = "";
          if (purchase != null) {
              purchase.getSkus();
              // Only the SKU in R.string.pro_subscription_id unlocks pro. Another SKU, or a null
              // purchase, falls through to the error dialog further down.
              if (purchase.getSkus().get(0) != null && ((String)purchase.getSkus().get(0)).equals(appContext.getString(R.string.pro_subscription_id))) {
                  // Any state but PENDING unlocks now. An unacknowledged purchase is first sent an
                  // acknowledge request for its token, with IndexedCallback(11) as listener.
                  if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                      boolean isAcknowledged = purchase.isAcknowledged();
                      if (!isAcknowledged) {
                          BillingController controller = this.billingManager;
                          String purchaseToken = purchase.getPurchaseToken();
                          AcknowledgeParams acknowledgeParameters = new AcknowledgeParams();
                          acknowledgeParameters.purchaseToken = purchaseToken;
                          PurchaseClient client = controller.billingClient;
                          IndexedCallback listener = new IndexedCallback(11);
                          client.acknowledge(acknowledgeParameters, listener);
                      }

                      // Unlock order: pro panel, markPurchased, the HD flag, then iapPurchasedPro
                      // written with the synchronous commit(). The flag is therefore stored before
                      // the success event and MainSetupTask.
                      this.setupProUnlockPanel();
                      this.markPurchased();
                      this.isHdEnabled = true;
                      this.prefsEditor.putBoolean("iapPurchasedPro", true);
                      this.prefsEditor.commit();
                      if (this.analytics != null) {
                          errorSuccess = new Bundle();
                          StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
                          errorSuccess.putString("device", deviceName.append(Build.MODEL).toString());
                          AppStatus.init(appContext);
                          AppStatus instance = AppStatus.instance;
                          errorSuccess.putString("android_os", AppStatus.getSystemInfo());
                          errorSuccess.putString("purchase_source", this.purchaseSource);
                          AppStatus.init(appContext);
                          String installerPackage = AppStatus.getInstallerPackage();
                          AppStatus.init(appContext);
                          String initiatingPackage = AppStatus.getInitiatingInstaller();
                          String defaultInstaller = "installer unknown";
                          if (!TextUtils.isEmpty(installerPackage)) {
                              defaultInstaller = Helpers.truncate(installerPackage, 99);
                          }
                          errorSuccess.putString("installer_package", defaultInstaller);
                          String defaultInitiator = "initiator unknown";
                          if (!TextUtils.isEmpty(initiatingPackage)) {
                              defaultInitiator = Helpers.truncate(initiatingPackage, 99);
                          }

                          errorSuccess.putString("initiating_package", defaultInitiator);
                          this.analytics.logEvent("purchase_success", errorSuccess);
                      }

                      this.runOnUiThread(new MainSetupTask(this));
                      return;
                  }

                  // Reached only for a PENDING pro purchase, since every other state returned
                  // above. The user gets UiRunnable kind 0, and the event records the
                  // purchase_pending text.
                  purchaseState = purchase.getPurchaseState();
                  if (purchaseState != Purchase.PurchaseState.PENDING) {
                      purchase.getPurchaseState();
                      purchaseStateString = "";
                  } else {
                      purchaseStateString = this.getResources().getString(R.string.purchase_pending);
                      this.runOnUiThread(new UiRunnable(this, 0));
                  }

                  if (this.analytics != null) {
                      errorSuccess = new Bundle();
                      StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
                      errorSuccess.putString("device", deviceName.append(Build.MODEL).toString());
                      AppStatus.init(appContext);
                      AppStatus instance = AppStatus.instance;
                      errorSuccess.putString("android_os", AppStatus.getSystemInfo());
                      errorSuccess.putString("error_type", "onPurchasesUpdated: " + purchaseStateString);
                      AppStatus.init(appContext);
                      String installerPackage = AppStatus.getInstallerPackage();
                      AppStatus.init(appContext);
                      String initiatingPackage = AppStatus.getInitiatingInstaller();
                      String defaultInstaller = "installer unknown";
                      if (!TextUtils.isEmpty(installerPackage)) {
                          defaultInstaller = Helpers.truncate(installerPackage, 99);
                      }
                      errorSuccess.putString("installer_package", defaultInstaller);
                      String defaultInitiator = "initiator unknown";
                      if (!TextUtils.isEmpty(initiatingPackage)) {
                          defaultInitiator = Helpers.truncate(initiatingPackage, 99);
                      }
                      errorSuccess.putString("initiating_package", defaultInitiator);
                      this.analytics.logEvent("purchase_error", errorSuccess);
                  }

                  // A pending purchase returns without unlocking pro and without the error dialog.
                  return;
              }
          }

          // Here the purchase is null or carries another SKU, and that SKU is appended to the
          // dialog text. For example, SKU "abc" gives the error text, a space, then "abc"; a null
          // purchase leaves only the trailing space.
          if (purchase != null) {
              purchase.getSkus();
              if (purchase.getSkus().get(0) != null) {
                  purchaseStateString = (String)purchase.getSkus().get(0);
              }
          }

          String message = this.getResources().getString(R.string.error_on_purchase_occurred) + " " + purchaseStateString;
          this.runOnUiThread(new DialogHost(this, message, 1));
          if (this.analytics != null) {
              errorSuccess = new Bundle();
              StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
              errorSuccess.putString("device", deviceName.append(Build.MODEL).toString());
              AppStatus.init(appContext);
              AppStatus instance = AppStatus.instance;
              errorSuccess.putString("android_os", AppStatus.getSystemInfo());
              errorSuccess.putString("error_type", "onPurchasesUpdated: " + message);
              AppStatus.init(appContext);
              String installerPackage = AppStatus.getInstallerPackage();
              AppStatus.init(appContext);
              String initiatingPackage = AppStatus.getInitiatingInstaller();
              String defaultInstaller = "installer unknown";
              if (!TextUtils.isEmpty(installerPackage)) {
                  defaultInstaller = Helpers.truncate(installerPackage, 99);
              }
              errorSuccess.putString("installer_package", defaultInstaller);
              String defaultInitiator = "initiator unknown";
              if (!TextUtils.isEmpty(initiatingPackage)) {
                  defaultInitiator = Helpers.truncate(initiatingPackage, 99);
              }
              errorSuccess.putString("initiating_package", defaultInitiator);
              this.analytics.logEvent("purchase_error", errorSuccess);
          }

      } else if (responseCode == 7) {
          // Code 7 unlocks pro the same way as a settled purchase, but SetupSnackbarTask runs
          // instead of MainSetupTask and no success event is logged.
          this.setupProUnlockPanel();
          this.markPurchased();
          this.isHdEnabled = true;
          this.prefsEditor.putBoolean("iapPurchasedPro", true);
          this.prefsEditor.commit();
          this.runOnUiThread(new SetupSnackbarTask(this));
      } else {
          if (responseCode == 1) {
              // Code 1 posts PurchaseErrorReporter and logs nothing.
              this.runOnUiThread(new PurchaseErrorReporter(this));
          } else {
              // For example, code 3 with debug text "x" gives "onPurchasesUpdated: Code 3 (x)";
              // with no debug text it is just "onPurchasesUpdated: Code 3".
              String errorMsg = "onPurchasesUpdated: Code " + responseCode + (TextUtils.isEmpty(billingResult.debugMessage) ? "" : " (" + billingResult.debugMessage + ")");
              if (this.analytics != null) {
                  errorSuccess = new Bundle();
                  StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
                  errorSuccess.putString("device", deviceName.append(Build.MODEL).toString());
                  AppStatus.init(appContext);
                  AppStatus instance = AppStatus.instance;
                  errorSuccess.putString("android_os", AppStatus.getSystemInfo());
                  String errorKey = errorMsg != null ? Helpers.truncate(errorMsg, 99) : "errorMsg is null";
                  errorSuccess.putString("error_type", errorKey);
                  AppStatus.init(appContext);
                  String installerPackage = AppStatus.getInstallerPackage();
                  AppStatus.init(appContext);
                  String initiatingPackage = AppStatus.getInitiatingInstaller();
                  errorKey = "installer unknown";
                  if (!TextUtils.isEmpty(installerPackage)) {
                      errorKey = Helpers.truncate(installerPackage, 99);
                  }

                  errorSuccess.putString("installer_package", errorKey);
                  errorKey = "initiator unknown";
                  if (!TextUtils.isEmpty(initiatingPackage)) {
                      errorKey = Helpers.truncate(initiatingPackage, 99);
                  }

                  errorSuccess.putString("initiating_package", errorKey);
                  this.analytics.logEvent("purchase_error", errorSuccess);
              }

              // The dialog gets only the code, such as "Purchase - Billing Code 3", not the debug
              // text that was logged.
              String purchaseErrorMsg = "Purchase - Billing Code " + responseCode;
              this.runOnUiThread(new DialogHost(this, purchaseErrorMsg, 1));
          }

      }
  }
}
