/*
 * Reports a cancelled purchase. It first calls clickVisibleButton on the activity. It then shows a
 * red snackbar with an OK action on the anchor that suits the current screen. When analytics is
 * set, it logs a purchase_error event with device, system, error type and installer details.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.core.AppStatus;
import app.core.Helpers;
import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

public final class PurchaseErrorReporter implements Runnable
{
   public final MainActivity activity;
   
   public PurchaseErrorReporter(final MainActivity activity) {
      super();
      this.activity = activity;
   }
   
   @Override
   public final void run() {
      MainActivity.clickVisibleButton(this.activity);
      View view;
      // While the intro is showing the snackbar anchors to the bottom anchor, otherwise to the top
      // one.
      if (this.activity.introLayout.getVisibility() == View.VISIBLE) {
         view = this.activity.bottomSnackbarAnchor;
      }
      else {
         view = this.activity.topSnackbarAnchor;
      }
      final Snackbar make = Snackbar.make(view, this.activity.getResources().getString(R.string.purchase_error_cancelled), Snackbar.LENGTH_LONG);
      make.show();
      // The 5000 ms duration is set after show and replaces the length given to make.
      make.setDuration(5000);
      make.addCallback(new NoopSnackbarCallback());
      make.setAction(this.activity.getResources().getString(R.string.ok), new DialogClickHandler(5));
      final View view2 = make.getView();
      view2.setBackgroundColor(this.activity.getResources().getColor(R.color.colorRed));
      app.core.Helpers.styleAndShow((TextView)view2.findViewById(R.id.snackbar_text), -1, 3, make);
      if (this.activity.analytics != null) {
         final Bundle bundle = new Bundle();
         Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, bundle, "device");
         AppStatus.getInstance(MainActivityBase.appContext);
         final AppStatus instance = AppStatus.INSTANCE;
         bundle.putString("android_os", AppStatus.getSystemInfo());
         // The error text is 33 characters long, so taking up to min(33, 99) characters keeps it
         // whole.
         bundle.putString("error_type", "onPurchasesUpdated: User Canceled".substring(0, Math.min(33, 99)));
         AppStatus.getInstance(MainActivityBase.appContext);
         final String installerPackage = AppStatus.getInstallerPackage();
         AppStatus.getInstance(MainActivityBase.appContext);
         final String initiatingInstaller = AppStatus.getInitiatingInstaller();
         String str;
         // Null or empty installer names become fixed placeholder texts; others are passed through
         // Helpers.truncate with a limit of 99.
         if (!TextUtils.isEmpty(installerPackage)) {
            str = Helpers.truncate(installerPackage, 99);
         }
         else {
            str = "installer unknown";
         }
         bundle.putString("installer_package", str);
         String str2;
         if (!TextUtils.isEmpty(initiatingInstaller)) {
            str2 = Helpers.truncate(initiatingInstaller, 99);
         }
         else {
            str2 = "initiator unknown";
         }
         bundle.putString("initiating_package", str2);
         this.activity.analytics.logEvent("purchase_error", bundle);
      }
   }
}
