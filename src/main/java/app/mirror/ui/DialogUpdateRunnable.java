/*
 * Runs many small UI and mirroring steps from one Runnable: mode picks the step and target holds
 * the object that step acts on. Several modes form chains in which each step posts a new runnable
 * with itself as target, so later steps reach the original task by following target links back.
 * The chains are the MediaProjection attempts (modes 6, 5, 4, 3), the button countdown (10, 9, 8,
 * 7), the ad-dialog timeout (14, 13, 12) and the repeated refresh (18, 17, 16, 15). Delayed steps
 * go through new Handler(), which binds to the looper of the thread running the current step.
 * Other modes show or dismiss dialogs, report errors, restart capture or ping a subnet from a
 * thread with its own looper.
 */
package app.mirror.ui;

import android.content.Context;
import android.app.AlertDialog;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import app.core.AppStatus;
import app.core.ProcessWaiter;

import com.connectsdk.discovery.DiscoveryManager;
import com.google.android.gms.ads.rewarded.RewardedAd;
import app.core.Helpers;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import de.zallarex.screen.mirroring.app.roku.R;

import java.util.Locale;

public final class DialogUpdateRunnable implements Runnable {

   /**
    * Selects the branch of run(); the switch has no default, so a mode without a case, such as 19,
    * 21 or 22, makes run() do nothing.
    */
   public final int mode;
   /**
    * The object this step acts on. Its required type depends on mode, and a mismatched type makes
    * the cast in run() throw ClassCastException. In chained modes it is the previous runnable,
    * whose own target leads further back.
    */
   public final Object target;

   public DialogUpdateRunnable(Object parent, int mode) {
      this.mode = mode;
      this.target = parent;
   }

   @Override
   public final void run() {
      switch (mode) {
         case 0:
            // Mode 0 expects a MirrorTaskRunnable and reveals the activity's hidden view and
            // layout; it touches views, so it must run on the UI thread.
            MirrorTaskRunnable parent = (MirrorTaskRunnable)target;
            MainActivityBase activity = parent.activity;

            activity.hiddenView.setVisibility(View.VISIBLE);
            activity.hiddenLayout.setVisibility(View.VISIBLE);
            break;

         case 1:
            try {
               // Mode 1 expects a DnsAdblockerCheckTask. The positive and negative buttons go to
               // PopupClickListener modes 0 and 1, and a cancel goes to CancelDispatchListener
               // mode 2.
               AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
               builder.setCancelable(false);
               builder.setTitle(MainActivityBase.appContext.getString(R.string.no_wifi_title));
               builder.setMessage(MainActivityBase.appContext.getString(R.string.no_wifi_message));
               builder.setPositiveButton(MainActivityBase.appContext.getString(R.string.wifi_settings), new PopupClickListener(this, 0));
               builder.setNegativeButton(MainActivityBase.appContext.getString(R.string.dismiss), new PopupClickListener(this, 1));
               builder.setOnCancelListener(new CancelDispatchListener(this, 2));

               // isPaused is set only after show() returns, so a BadTokenException from show
               // leaves it unchanged and is only logged.
               builder.create().show();
               ((DnsAdblockerCheckTask)target).activity.isPaused = true;
            }
            catch (WindowManager.BadTokenException e) {
               Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }

            break;

         case 2:
            // Mode 2 expects a MirrorStartTask: without an active projection it reports the
            // foreground-service timeout, otherwise it restarts the projection with the stored
            // result code and data.
            MirrorStartTask mirrorStartTask = (MirrorStartTask)target;
            if (!MainActivityBase.isProjectionActive) {
               mirrorStartTask.activity.reportError("onActivityResult() - ForegroundService could not be started in time", null);
            }
            else {
               mirrorStartTask.activity.restartMediaProjection(mirrorStartTask.resultCode, mirrorStartTask.resultData);
            }

            break;

         case 3:
            // Last retry: give up when no MediaProjection is available
            DialogUpdateRunnable parent3 = (DialogUpdateRunnable)((DialogUpdateRunnable)target).target;
            try {
               // Here target is the mode 4 runnable and parent3 the mode 5 runnable; its target is
               // the mode 6 runnable, which holds the MirrorStartTask.
               MirrorStartTask mirrorStartTask3 = (MirrorStartTask)((DialogUpdateRunnable)parent3.target).target;
               MainActivityBase.mediaProjection = mirrorStartTask3.activity.projectionManager.getMediaProjection(mirrorStartTask3.resultCode, mirrorStartTask3.resultData);
               MainActivityBase.mediaProjection.registerCallback(mirrorStartTask3.activity.new ProjectionCallback(), mirrorStartTask3.activity.handler);
            }
            catch (Exception ignored) {}
            if (MainActivityBase.mediaProjection == null) {
               MainActivityBase host3 = ((MirrorStartTask)((DialogUpdateRunnable)parent3.target).target).activity;
               // On this fourth failed attempt, the server stop is scheduled, mirroring is stopped
               // and the error is reported; nothing further is posted.
               host3.scheduleServerStop();
               host3.stopMirroring();
               host3.reportError("onActivityResult() - MediaProjection is null (Supermode off)", null);
            }

            break;

         case 4:
            // Mode 4 is the third attempt: target is the mode 5 runnable, and parent4 is the mode
            // 6 runnable whose target is the MirrorStartTask.
            DialogUpdateRunnable parent4 = (DialogUpdateRunnable)((DialogUpdateRunnable)target).target;
            try {
               MirrorStartTask mirrorStartTask4 = (MirrorStartTask)parent4.target;
               MainActivityBase.mediaProjection = mirrorStartTask4.activity.projectionManager.getMediaProjection(mirrorStartTask4.resultCode, mirrorStartTask4.resultData);
               MainActivityBase.mediaProjection.registerCallback(mirrorStartTask4.activity.new ProjectionCallback(), mirrorStartTask4.activity.handler);
            }
            catch (Exception ignored) {}
            if (MainActivityBase.mediaProjection == null) {
               // Still null: the fourth attempt, mode 3, runs one second later with this runnable
               // as its target.
               new Handler().postDelayed(new DialogUpdateRunnable(this, 3), 1000);
            }
            else {
               ((MirrorStartTask)parent4.target).activity.startMirroring();
            }
            break;

         case 5:
            // Mode 5 is the second attempt; its target is the mode 6 runnable, whose target is the
            // MirrorStartTask.
            MirrorStartTask mirrorStartTask5 = (MirrorStartTask)((DialogUpdateRunnable)target).target;
            try {
               MainActivityBase.mediaProjection = mirrorStartTask5.activity.projectionManager.getMediaProjection(mirrorStartTask5.resultCode, mirrorStartTask5.resultData);
               MainActivityBase.mediaProjection.registerCallback(mirrorStartTask5.activity.new ProjectionCallback(), mirrorStartTask5.activity.handler);
            }
            catch (Exception ignored) {}
            if (MainActivityBase.mediaProjection == null) {
               // Still null: mode 4 tries again one second later.
               new Handler().postDelayed(new DialogUpdateRunnable(this, 4), 1000);
            }
            else {
               mirrorStartTask5.activity.startMirroring();
            }

            break;

         case 6:
            // First attempt to obtain the MediaProjection; retried after one second while it is null
            MirrorStartTask mirrorStartTask6 = (MirrorStartTask)target;
            MainActivityBase host = mirrorStartTask6.activity;
            try {
               // getMediaProjection takes the stored result code and data. If it returns null,
               // registerCallback throws NullPointerException, the empty catch swallows it, and
               // the null check below triggers the retry. Modes 6, 5, 4 and 3 give up to four
               // attempts, at 0, 1, 2 and 3 seconds.
               MainActivityBase.mediaProjection = host.projectionManager.getMediaProjection(mirrorStartTask6.resultCode, mirrorStartTask6.resultData);
               // mediaProjection is a static field shared by all four attempt modes; the callback
               // is delivered on the activity's handler.
               MainActivityBase.mediaProjection.registerCallback(host.new ProjectionCallback(), host.handler);
            }
            catch (Exception ignored) {}
            if (MainActivityBase.mediaProjection == null) {
               // new Handler() needs a looper on the thread running this mode; the next attempt
               // gets this runnable as its target.
               new Handler().postDelayed(new DialogUpdateRunnable(this, 5), 1000);
            }
            else {
               host.startMirroring();
            }
            break;

         case 7:
            // Restore the button text and click listener
            DialogUpdateRunnable parent7 = (DialogUpdateRunnable)((DialogUpdateRunnable)target).target;
            // target is the mode 8 runnable, and parent7 is mode 9, whose target is mode 10, whose
            // target is the MirrorTaskRunnable.
            MainActivityBase activity7 = ((MirrorTaskRunnable)((DialogUpdateRunnable)parent7.target).target).activity;
            activity7.mirrorButton.setText(activity7.getResources().getString(R.string.repair));
            activity7.mirrorButton.setOnClickListener(activity7.mirrorClickListener);

            break;

         case 8:
            // Mode 8 follows mode 9 and mode 10 back to the MirrorTaskRunnable to reach the
            // activity, then runs mode 7 through runOnUiThread.
            parent = (MirrorTaskRunnable)((DialogUpdateRunnable)((DialogUpdateRunnable)target).target).target;
            parent.activity.runOnUiThread(new DialogUpdateRunnable(this, 7));
            break;

         case 9:
            // Show the countdown on the button
            parent = (MirrorTaskRunnable)((DialogUpdateRunnable)target).target;
            // With one_sec resolving to text S, the button shows "S 1.."; this is the only
            // countdown value shown before mode 8 fires one second later.
            parent.activity.mirrorButton.setText(parent.activity.getResources().getString(R.string.one_sec) + " " + 1 + "..");

            new Handler().postDelayed(new DialogUpdateRunnable(this, 8), 1000);

            break;

         case 10:
            // Mode 10 starts the countdown on the UI thread, so mode 9 changes the button text
            // there and its Handler binds to the main looper.
            parent = (MirrorTaskRunnable)target;
            parent.activity.runOnUiThread(new DialogUpdateRunnable(this, 9));
            break;

         case 11:
            MirrorDialogClickListener mirrorDialogClickListener = (MirrorDialogClickListener)target;
            // Dismissal happens only while the dialog exists, is showing, and the activity is
            // neither finishing nor destroyed; openWifiDisplaySettings runs in every case.
            if (mirrorDialogClickListener.buttonListener.host.loadingDialog != null && mirrorDialogClickListener.buttonListener.host.loadingDialog.isShowing() && !mirrorDialogClickListener.buttonListener.host.isFinishing() && !mirrorDialogClickListener.buttonListener.host.isDestroyed()) {
               mirrorDialogClickListener.buttonListener.host.loadingDialog.dismiss();
            }
            MainActivityBase.openWifiDisplaySettings(mirrorDialogClickListener.buttonListener.host);
            break;

         // Mode 12's target is mode 13, whose target is mode 14, whose target is the
         // HideKeyboardClickListener; that listener's owner holds the activity.
         case 12:
            ((HideKeyboardClickListener)((DialogUpdateRunnable)((DialogUpdateRunnable)target).target).target).owner.activity.dismissAdLoadingDialog();
            break;

         case 13:
            ((HideKeyboardClickListener)((DialogUpdateRunnable)target).target).owner.activity.runOnUiThread(new DialogUpdateRunnable(this, 12));
            break;

         case 14:
            // Mode 14 expects a HideKeyboardClickListener whose owner's activity is a
            // MainActivity, or the cast throws.
            parent = ((HideKeyboardClickListener)target).owner;
            MainActivity activity1 = (MainActivity)parent.activity;
            // A new request is built on each run. When it is non-null, the rewarded ad loads
            // asynchronously and RewardedLoadCallback either shows it or falls back to an
            // interstitial.
            activity1.adRequest = activity1.adRequestBuilder.build();
            if (activity1.adRequest != null) {
               RewardedAd.load(MainActivityBase.appContext, activity1.getResources().getString(R.string.admob_rewarded_ad_unit_id), activity1.adRequest, new RewardedLoadCallback(activity1));
            }
            else {
               // Without a request, UiRunnable mode 6 runs on the UI thread, and an ad_error event
               // is logged when analytics exists.
               activity1.runOnUiThread(new UiRunnable(activity1, 6));
               if (activity1.analytics != null) {
                  String errorMsg = "Rewarded Video - admobAdRequest is null";
                  Bundle params = new Bundle();
                  Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, params, "device");
                  AppStatus.getInstance(MainActivityBase.appContext);
                  params.putString("android_os", AppStatus.getSystemInfo());
                  // error_type is capped at 99 characters; this message has 39, so min gives 39
                  // and the whole text is kept.
                  int len = Math.min(errorMsg.length(), 99);
                  params.putString("error_type", errorMsg.substring(0, len));
                  AppStatus.getInstance(MainActivityBase.appContext);
                  String installer = AppStatus.getInstallerPackage();

                  AppStatus.getInstance(MainActivityBase.appContext);
                  String initiator = AppStatus.getInitiatingInstaller();

                  // A null or empty installer or initiator is replaced by a fixed placeholder;
                  // other values pass through Helpers.truncate with a limit of 99.
                  params.putString("installer_package", !TextUtils.isEmpty(installer) ? Helpers.truncate(installer, 99) : "installer unknown");
                  params.putString("initiating_package", !TextUtils.isEmpty(initiator) ? Helpers.truncate(initiator, 99) : "initiator unknown");

                  activity1.analytics.logEvent("ad_error", params);
               }
            }

            // The ad-loading dialog is shown right away, whether the ad load began or failed.
            activity1.showAdLoadingDialog();

            // Twenty seconds later, mode 13 runs mode 12 on the UI thread, which dismisses the
            // ad-loading dialog whatever the ad did.
            new Handler().postDelayed(new DialogUpdateRunnable(this, 13), 20000);
            break;

         case 15:
            // Mode 15 is posted by mode 16, so target leads to mode 16, then mode 17, then mode
            // 18, whose target is the MirrorTaskRunnable.
            MirrorTaskRunnable mirrorTaskRunnable = (MirrorTaskRunnable)((DialogUpdateRunnable)((DialogUpdateRunnable)((DialogUpdateRunnable)target).target).target).target;
            MainActivityBase.postUiRefresh(mirrorTaskRunnable.activity);
            break;

         case 16:
            mirrorTaskRunnable = (MirrorTaskRunnable)((DialogUpdateRunnable)((DialogUpdateRunnable)target).target).target;
            MainActivityBase instance = mirrorTaskRunnable.activity;
            // Mode 16 makes the third run of MirrorTaskRunnable mode 18 and schedules the final
            // refresh, mode 15, three seconds later.
            instance.runOnUiThread(new MirrorTaskRunnable(mirrorTaskRunnable.activity, 18));
            new Handler().postDelayed(new DialogUpdateRunnable(this, 15), 3000);
            break;

         case 17:
            mirrorTaskRunnable = (MirrorTaskRunnable)((DialogUpdateRunnable)target).target;
            instance = mirrorTaskRunnable.activity;
            // Mode 17 makes the second run and schedules mode 16.
            instance.runOnUiThread(new MirrorTaskRunnable(mirrorTaskRunnable.activity, 18));
            new Handler().postDelayed(new DialogUpdateRunnable(this, 16), 3000);
            break;

         case 18:
            // Modes 18, 17, 16 and 15 run MirrorTaskRunnable mode 18 at 0, 3 and 6 seconds, then
            // call postUiRefresh at 9 seconds.
            mirrorTaskRunnable = (MirrorTaskRunnable)(target);
            instance = mirrorTaskRunnable.activity;
            instance.runOnUiThread(new MirrorTaskRunnable(mirrorTaskRunnable.activity, 18));
            // Each step passes itself as the next target, which is how mode 15 walks back to the
            // MirrorTaskRunnable.
            new Handler().postDelayed(new DialogUpdateRunnable(this, 17), 3000);
            break;

         case 20:
            CaptureStartRunnable captureStartRunnable = (CaptureStartRunnable)target;
            // virtualDisplayRetried is set before restartMirroring runs, so anything reading it
            // during the restart already sees true.
            captureStartRunnable.host.virtualDisplayRetried = true;
            captureStartRunnable.host.restartMirroring("CreateVirtualDisplaySecondTry");
            break;

         case 23:
            // Mode 23 must run on a thread with no looper, because Looper.prepare throws if one
            // exists. The looper it creates gives the Handler below a queue, which Looper.loop
            // drains at the end.
            Looper.prepare();
            AppStatus.getInstance(MainActivityBase.appContext);
            String discoveredAddr = ((DiscoveryEventListener)target).activity.firstDeviceIp;
            String prefix;
            if (!TextUtils.isEmpty(discoveredAddr)) {
               // The regex escapes the dot, so a.b.c.d splits into four parts and the prefix keeps
               // the first three, a.b.c.
               String[] strings = discoveredAddr.split("\\.");
               prefix = strings[0] + "." + strings[1] + "." + strings[2];
            }
            else {
               // Fall back to the first three octets of the DHCP DNS server
               WifiManager wifi = (WifiManager) AppStatus.appContext.getSystemService(Context.WIFI_SERVICE);
               int dns1 = wifi.getDhcpInfo().dns1;
               // The low byte becomes the first number, then bits 8 to 15 and 16 to 23; for
               // example, 0x04030201 gives "1.2.3". Locale.US keeps the digits ASCII.
               prefix = String.format(Locale.US, "%d.%d.%d", new Object[]{Integer.valueOf(dns1 & 255), Integer.valueOf((dns1 >> 8) & 255), Integer.valueOf((dns1 >> 16) & 255)});
            }

            // Ping hosts .2 to .254 of the subnet
            if (!TextUtils.isEmpty(prefix)) {
               // Hosts 2 to 254 are tried, 253 in all; endings 0, 1 and 255 are skipped.
               for (int i = 2; i < 255; ++i) {
                  String testIp = prefix + "." + i;

                  Runtime runTime = Runtime.getRuntime();
                  try {
                     // exec starts each ping without waiting for it, so many ping processes can
                     // run at once; -c 1 sends a single request.
                     Process p = runTime.exec("/system/bin/ping -c 1 -t 1 " + testIp);
                     // A process is stored in AppStatus.cache with its address only while
                     // lastAddress is empty. Once an exec failure writes its message there, later
                     // processes are no longer stored.
                     if (TextUtils.isEmpty(AppStatus.lastAddress)) AppStatus.cache.put(p, testIp);
                  }
                  catch (Exception e2) {
                     AppStatus.lastAddress = "Error runtime.exec: " + e2.getMessage();
                  }
               }

               // ProcessWaiter is queued on this thread's new looper and runs once Looper.loop
               // starts.
               new Handler().post(new ProcessWaiter());
            }

            // Looper.loop blocks this thread, so the break below is reached only if the looper
            // quits.
            Looper.loop();

            break;

         case 24:
            MainActivityBase parentActivity = ((MainActivityBase.AppLifecycleListener) target).activity;
            // MirrorTaskRunnable mode 3 runs only when the footer and intro layouts are absent or
            // hidden and no purchase is in progress. The activity must be a MainActivity for the
            // cast.
            if ((parentActivity.footerLayout == null || parentActivity.footerLayout.getVisibility() != View.VISIBLE) && (parentActivity.introLayout == null || parentActivity.introLayout.getVisibility() != View.VISIBLE) && !((MainActivity) parentActivity).purchaseInProgress) {
               parentActivity.runOnUiThread(new MirrorTaskRunnable(parentActivity, 3));
            }
            break;
            
         case 25:
            ProgressDialogRunnable progressDialogRunnable = (ProgressDialogRunnable)target;
            // Mode 25 dismisses the sync progress dialog only while it is showing and the activity
            // is alive; a BadTokenException from dismiss is logged, not thrown.
            if (progressDialogRunnable.holder.activity.syncProgressDialog.isShowing() && !progressDialogRunnable.holder.activity.isFinishing() && !progressDialogRunnable.holder.activity.isDestroyed()) {
               try {
                  if (progressDialogRunnable.holder.activity.syncProgressDialog != null && progressDialogRunnable.holder.activity.syncProgressDialog.isShowing() && !progressDialogRunnable.holder.activity.isFinishing() && !progressDialogRunnable.holder.activity.isDestroyed()) {
                     progressDialogRunnable.holder.activity.syncProgressDialog.dismiss();
                  }
               }
               catch (WindowManager.BadTokenException badToken) {
                  Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
               }
            }

            break;

      }
   }
}
