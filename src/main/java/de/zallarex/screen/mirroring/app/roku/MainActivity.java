package de.zallarex.screen.mirroring.app.roku;

import review.ReviewClient;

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
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.internal.ads.a_2;

import app.core.AppStatus;
import app.mirror.ui.AdCallback;
import app.mirror.ui.AppOpenAdCallback;
import app.mirror.ui.CancelDispatchListener;
import app.mirror.ui.DeviceConnectionListener;
import app.mirror.ui.DeviceListItemClickListener;
import app.mirror.ui.DiscoveryEventListener;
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
  public ReviewClient reviewManager2;
  public UpdateHandler updateHandler;
  public InterstitialAd interstitialAd;
  public ProgressDialog progressDialog2;
  public boolean interstitialAdShowing;
  public boolean appOpenAdShowing;
  public AdView adView;
  public RelativeLayout adLayout;
  public RelativeLayout bannerLayout;
  public boolean startupHandled;
  public boolean adLoading;
  public boolean appOpenLoading;
  public boolean purchaseInProgress;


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
    retryCount = 0;
    screenLocked = false;
    serviceBound = false;
    receiverRegistered = false;
    wifiConnected = false;
    connectionAttempts = 0;
    selectedDeviceIndex = -1;
    lastAdTime = -1L;
    adsInitialized = false;
    iapPurchasedPro = Boolean.FALSE;
    selectedDeviceName = "";
    purchaseSource = "unknown";
    videoQuality = 50;
    reconnectDelay = 3000;
    frameCount = 0;
    bitrateLevel = 50;
    videoHeight = 720;
    autoConnect = true;
    landscapeMode = false;
    selectedDevice = null;
    trialStarted = false;
    trialDays = 0;
    connectionTimeout = 20000;
    deviceList = new ArrayList<>();
    searching = false;
    searchCount = 0;
    deviceModel = "";
    devicePort = 0;
    currentDevice = null;
    rokuSerial = "";
    rokuModel = "";
    rokuVersion = "";
    introResId = 2131755014;
    channelVersion = "";
    tvManufacturer = "Unknown";
    tvModel = "Unknown";
    lastErrorMessage = "";
    devMode = false;
    channelId = "YOUR_ROKU_CHANNEL_ID";
    devChannelId = "dev";
    adInterval = 30000;
    defaultResId = 2131755008;
    deviceClickListener = new DeviceListItemClickListener(this,0);
    deviceListener = new DeviceConnectionListener(this);
    discoveryListener = new DiscoveryEventListener(this);
    startupHandled = false;
    adLoading = false;
    appOpenLoading = false;
    purchaseInProgress = false;
  }

  public static void clickVisibleButton(MainActivity activity) {
    if (activity.primaryButton.getVisibility() == 0) {
      activity.primaryButtonListener.onClick(activity.primaryButton);
      return;
    }
    if (activity.secondaryButton.getVisibility() == 0) {
      activity.secondaryButtonListener.onClick(activity.secondaryButton);
    }
  }

  @Override
  public final void refreshUi() {
    this.runOnUiThread(new UiRunnable(this, 4));
  }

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
    this.startupHandled = true;

    final Handler handler = new Handler();
    handler.postDelayed(new UiRunnable(this, 1), 1000);


    // Ask first when the Huawei or Amazon app market is present
    if (marketAvailable
        && (AppStatus.isGooglePlayServicesAvailable2(appContext) && isPackageInstalled(appContext, "com.huawei.appmarket")
            || AppStatus.isGooglePlayServicesAvailable2(appContext) && isPackageInstalled(appContext, "com.amazon.venezia")
            || isPackageInstalled(appContext, "com.huawei.appmarket") && isPackageInstalled(appContext, "com.amazon.venezia"))) {
      try {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
        alertDialogBuilder.setTitle(this.getResources().getString(R.string.app_name));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(this.getResources().getString(R.string.evaluation_info));
        alertDialogBuilder.setPositiveButton(this.getResources().getString(R.string.okay), new ToggleClickListener(this, marketAvailable));
        alertDialogBuilder.setNegativeButton(this.getResources().getString(R.string.abort), new RateAppClickListener(this, 0));
        alertDialogBuilder.setOnCancelListener(new CancelDispatchListener(this, 0));
        alertDialogBuilder.create().show();
      } catch (WindowManager.BadTokenException e) {
        Log.e("g2.h1", "Fail to display Dialog (BadTokenException)");
      }
    } else if (marketAvailable) {
      this.billingManager.restorePurchases();
    } else {
      this.billingManager.launchPurchaseFlow();
    }

  }

  public final void reportPurchaseFailure(String errorMsg) {
    if (this.analytics != null) {
      Bundle error = new Bundle();
      StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
      error.putString("device", deviceName.append(Build.MODEL).toString());
      AppStatus.init(appContext);
      AppStatus instance = AppStatus.instance;
      error.putString("android_os", AppStatus.getSystemInfo());
      String errorKey = errorMsg != null ? a_2.f(99, 0, errorMsg) : "errorMsg is null";
      error.putString("error_type", errorKey);
      AppStatus.init(appContext);
      String installerPackage = AppStatus.getInstallerPackage();
      AppStatus.init(appContext);
      String initiatingPackage = AppStatus.getInitiatingInstaller();
      errorKey = "installer unknown";
      if (!TextUtils.isEmpty(installerPackage)) {
        errorKey = a_2.f(99, 0, installerPackage);
      }

      error.putString("installer_package", errorKey);
      errorKey = "initiator unknown";
      if (!TextUtils.isEmpty(initiatingPackage)) {
        errorKey = a_2.f(99, 0, initiatingPackage);
      }

      error.putString("initiating_package", errorKey);
      this.analytics.a(error, "purchase_error");
    }

    this.runOnUiThread(new DialogHost(this, errorMsg, 0));
  }

  public final void reportPurchaseError(String errorMsg ) {
    if (this.analytics != null) {
      Bundle error = new Bundle();
      StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
      error.putString("device", deviceName.append(Build.MODEL).toString());
      AppStatus.init(appContext);
      AppStatus instance = AppStatus.instance;
      error.putString("android_os", AppStatus.getSystemInfo());
      String errorKey = errorMsg != null ? a_2.f(99, 0, errorMsg) : "errorMsg is null";
      error.putString("error_type", errorKey);
      AppStatus.init(appContext);
      String installerPackage = AppStatus.getInstallerPackage();
      AppStatus.init(appContext);
      String initiatingPackage = AppStatus.getInitiatingInstaller();
      errorKey = "installer unknown";
      if (!TextUtils.isEmpty(installerPackage)) {
        errorKey = a_2.f(99, 0, installerPackage);
      }

      error.putString("installer_package", errorKey);
      errorKey = "initiator unknown";
      if (!TextUtils.isEmpty(initiatingPackage)) {
        errorKey = a_2.f(99, 0, initiatingPackage);
      }

      error.putString("initiating_package", errorKey);
      this.analytics.a(error, "purchase_error");
    }

    this.runOnUiThread(new DialogHost(this, errorMsg, 1));
    if (statusView.getVisibility() == 0) {
      this.runOnUiThread(new MirrorTaskRunnable(this, 2));
    }

  }

  @Override
  public final void onStartMirroring() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
          this.runOnUiThread(new StartupTask(this, 1));
      } else if (!this.appOpenLoading) {
          this.appOpenLoading = true;
          if (!this.isFinishing() && !this.isDestroyed()) {
              if (this.adRequestBuilder != null) {
                  this.adRequest = this.adRequestBuilder.build();
                  if (this.adRequest != null) {
                      String appOpenAdUnitId = this.getResources().getString(R.string.admob_ad_unit_appopen_id);
                      this.onSessionReady();
                      AppOpenAd.load(this, appOpenAdUnitId, this.adRequest, new AppOpenAdCallback(this));
                  } else {
                      this.appOpenLoading = false;
                      this.runOnUiThread(new UiRunnable(this, 2));
                      if (this.analytics != null) {
                          Bundle errorParams = new Bundle();
                          StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
                          errorParams.putString("device", deviceName.append(Build.MODEL).toString());
                          AppStatus.init(appContext);
                          AppStatus instance = AppStatus.instance;
                          errorParams.putString("android_os", AppStatus.getSystemInfo());
                          String errorType = "App Open Ad -loadAppOpenAd: admobAdRequest is null";
                          String truncatedErrorType = errorType.substring(0, Math.min(errorType.length(), 50));
                          errorParams.putString("error_type", truncatedErrorType);
                          AppStatus.init(appContext);
                          String installerPackage = AppStatus.getInstallerPackage();
                          AppStatus.init(appContext);
                          String initiatingPackage = AppStatus.getInitiatingInstaller();
                          String defaultInstaller = "installer unknown";
                          if (!TextUtils.isEmpty(installerPackage)) {
                              defaultInstaller = a_2.f(99, 0, installerPackage);
                          }
                          errorParams.putString("installer_package", defaultInstaller);
                          String defaultInitiator = "initiator unknown";
                          if (!TextUtils.isEmpty(initiatingPackage)) {
                              defaultInitiator = a_2.f(99, 0, initiatingPackage);
                          }
                          errorParams.putString("initiating_package", defaultInitiator);
                          this.analytics.a(errorParams, "ad_error");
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
                      AppStatus instance = AppStatus.instance;
                      errorParams.putString("android_os", AppStatus.getSystemInfo());
                      String errorType = "App Open Ad - loadAppOpenAd: adRequestBuilder is null";
                      String truncatedErrorType = errorType.substring(0, Math.min(errorType.length(), 53));
                      errorParams.putString("error_type", truncatedErrorType);
                      AppStatus.init(appContext);
                      String installerPackage = AppStatus.getInstallerPackage();
                      AppStatus.init(appContext);
                      String initiatingPackage = AppStatus.getInitiatingInstaller();
                      String defaultInstaller = "installer unknown";
                      if (!TextUtils.isEmpty(installerPackage)) {
                          defaultInstaller = a_2.f(99, 0, installerPackage);
                      }
                      errorParams.putString("installer_package", defaultInstaller);
                      String defaultInitiator = "initiator unknown";
                      if (!TextUtils.isEmpty(initiatingPackage)) {
                          defaultInitiator = a_2.f(99, 0, initiatingPackage);
                      }

                      errorParams.putString("initiating_package", defaultInitiator);
                      this.analytics.a(errorParams, "ad_error");
                  }
              }

          } else {
              this.appOpenLoading = false;
          }
      }
  }

  @Override
  public final void onSessionReady() {
      try {
          this.progressDialog2 = new ProgressDialog(appContext);
          this.progressDialog2.setIndeterminate(true);
          this.progressDialog2.setMessage(this.getResources().getString(R.string.loading));
          this.progressDialog2.setProgressStyle(0);
          this.progressDialog2.setCancelable(false);
          this.progressDialog2.show();
      } catch (WindowManager.BadTokenException e) {
          Log.e("g2.h1", "Fail to display Dialog (BadTokenException)");
      }

  }

  public final void onPurchasesUpdated(PurchaseResult billingResult, List purchaseList)
  {
    int responseCode = billingResult.responseCode;
    Purchase purchase;
    if (this.statusView.getVisibility() == android.view.View.VISIBLE) {
      this.runOnUiThread(new MirrorTaskRunnable(this, 2));
    }

    int purchaseState = 1;
      Bundle errorSuccess;
      if (responseCode == 0 && purchaseList != null) {
          purchase = (Purchase)purchaseList.get(0);
          String purchaseStateString = "";
          if (purchase != null) {
              JSONObject purchaseJSON = purchase.c;
              purchase.a();
              if (purchase.a().get(0) != null && ((String)purchase.a().get(0)).equals(appContext.getString(R.string.pro_subscription_id))) {
                  if (purchaseJSON.optInt("purchaseState", 1) != 4) {
                      boolean isAcknowledged = purchaseJSON.optBoolean("acknowledged", true);
                      if (!isAcknowledged) {
                          BillingController controller = this.billingManager;
                          String purchaseToken = purchaseJSON.optString("token", purchaseJSON.optString("purchaseToken"));
                          AcknowledgeParams acknowledgeParameters = new AcknowledgeParams();
                          acknowledgeParameters.purchaseToken = purchaseToken;
                          PurchaseClient client = controller.billingClient;
                          IndexedCallback listener = new IndexedCallback(11);
                          client.acknowledge(acknowledgeParameters, listener);
                      }

                      this.showConnectedUi();
                      this.resetButtons();
                      this.iapPurchasedPro = true;
                      this.preferencesEditor.putBoolean("iapPurchasedPro", true);
                      this.preferencesEditor.commit();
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
                              defaultInstaller = a_2.f(99, 0, installerPackage);
                          }
                          errorSuccess.putString("installer_package", defaultInstaller);
                          String defaultInitiator = "initiator unknown";
                          if (!TextUtils.isEmpty(initiatingPackage)) {
                              defaultInitiator = a_2.f(99, 0, initiatingPackage);
                          }

                          errorSuccess.putString("initiating_package", defaultInitiator);
                          this.analytics.a(errorSuccess, "purchase_success");
                      }

                      this.runOnUiThread(new MainSetupTask(this));
                      return;
                  }

                  purchaseState = purchaseJSON.optInt("purchaseState", 1);
                  if (purchaseState != 4) {
                      purchaseJSON.optInt("purchaseState", 1);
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
                          defaultInstaller = a_2.f(99, 0, installerPackage);
                      }
                      errorSuccess.putString("installer_package", defaultInstaller);
                      String defaultInitiator = "initiator unknown";
                      if (!TextUtils.isEmpty(initiatingPackage)) {
                          defaultInitiator = a_2.f(99, 0, initiatingPackage);
                      }
                      errorSuccess.putString("initiating_package", defaultInitiator);
                      this.analytics.a(errorSuccess, "purchase_error");
                  }

                  return;
              }
          }

          if (purchase != null) {
              purchase.a();
              if (purchase.a().get(0) != null) {
                  purchaseStateString = (String)purchase.a().get(0);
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
                  defaultInstaller = a_2.f(99, 0, installerPackage);
              }
              errorSuccess.putString("installer_package", defaultInstaller);
              String defaultInitiator = "initiator unknown";
              if (!TextUtils.isEmpty(initiatingPackage)) {
                  defaultInitiator = a_2.f(99, 0, initiatingPackage);
              }
              errorSuccess.putString("initiating_package", defaultInitiator);
              this.analytics.a(errorSuccess, "purchase_error");
          }

      } else if (responseCode == 7) {
          this.showConnectedUi();
          this.resetButtons();
          this.iapPurchasedPro = true;
          this.preferencesEditor.putBoolean("iapPurchasedPro", true);
          this.preferencesEditor.commit();
          this.runOnUiThread(new SetupSnackbarTask(this));
      } else {
          if (responseCode == 1) {
              this.runOnUiThread(new PurchaseErrorReporter(this));
          } else {
              String errorMsg = "onPurchasesUpdated: Code " + responseCode + (TextUtils.isEmpty(billingResult.debugMessage) ? "" : okhttp3.a_2.g(new StringBuilder(" ("), billingResult.debugMessage, ")"));
              if (this.analytics != null) {
                  errorSuccess = new Bundle();
                  StringBuilder deviceName = new StringBuilder().append(Build.MANUFACTURER).append(" / ");
                  errorSuccess.putString("device", deviceName.append(Build.MODEL).toString());
                  AppStatus.init(appContext);
                  AppStatus instance = AppStatus.instance;
                  errorSuccess.putString("android_os", AppStatus.getSystemInfo());
                  String errorKey = errorMsg != null ? a_2.f(99, 0, errorMsg) : "errorMsg is null";
                  errorSuccess.putString("error_type", errorKey);
                  AppStatus.init(appContext);
                  String installerPackage = AppStatus.getInstallerPackage();
                  AppStatus.init(appContext);
                  String initiatingPackage = AppStatus.getInitiatingInstaller();
                  errorKey = "installer unknown";
                  if (!TextUtils.isEmpty(installerPackage)) {
                      errorKey = a_2.f(99, 0, installerPackage);
                  }

                  errorSuccess.putString("installer_package", errorKey);
                  errorKey = "initiator unknown";
                  if (!TextUtils.isEmpty(initiatingPackage)) {
                      errorKey = a_2.f(99, 0, initiatingPackage);
                  }

                  errorSuccess.putString("initiating_package", errorKey);
                  this.analytics.a(errorSuccess, "purchase_error");
              }

              String purchaseErrorMsg = a_2.l("Purchase - Billing Code ", responseCode);
              this.runOnUiThread(new DialogHost(this, purchaseErrorMsg, 1));
          }

      }
  }
}
