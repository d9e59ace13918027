package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

import app.core.AppStatus;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

import runnables.RetryRunnable;

import state.ConnectionFlags;

/**
 * a() runs on license failure: it shows a dialog and logs one analytics event while the l_logged
 * preference is unset. b() runs on success and records the pass.
 */
public final class LicenseErrorCallback extends PiracyCheckerCallback {
    public final Context context;
    public final boolean licenseChecked;

    public LicenseErrorCallback(Context context, boolean licenseChecked) {
        this.context = context;
        this.licenseChecked = licenseChecked;
    }

    @Override
    public void a(PiracyCheckerError error, PirateApp pirateApp) {
        String errorType = error.k;
        String packageName;

        // For an invalid installer, the message gains the installer name and, from Android R on,
        // the initiating package.
        if (error.equals(PiracyCheckerError.INVALID_INSTALLER_ID)) {
            String installer = "";
            String initiatingPackageName = "";

            // Install source info exists only from Android R; older versions expose just the
            // installer name, so the initiator stays empty and is omitted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName())
                                   .getInstallingPackageName();

                    initiatingPackageName = context.getPackageManager().getInstallSourceInfo(context.getPackageName())
                                                   .getInitiatingPackageName();

                    // An empty initiator becomes "Not Set", while a failed package lookup gives
                    // "N/A" for both names.
                    if (TextUtils.isEmpty(initiatingPackageName)) {
                        initiatingPackageName = "Not Set";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    installer = "N/A";
                    initiatingPackageName = "N/A";
                }
            } else {
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }

            packageName = okhttp3.a_2.e(errorType, "\n\nInstaller: ",
                    !TextUtils.isEmpty(installer) ? installer : "Not Set");

            if (!TextUtils.isEmpty(initiatingPackageName)) {
                packageName = okhttp3.a_2.e(packageName, "\nInitiator: ", initiatingPackageName);
            }
        } else {
            packageName = errorType;
        }

        // Skipped while a dialog is already showing; StoreRedirectListener clears the flag on
        // every click.
        if (!ConnectionFlags.dialogShown) {
            MainActivityBase.instance.runOnUiThread(new RetryRunnable(19, this, packageName, false));
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());

        // l_logged limits the license_error event to one report; it is written only after a
        // successful log.
        if (preferences.getBoolean("l_logged", false)) {
            return;
        }

        // Without an activity or analytics instance nothing is logged and l_logged stays unset, so
        // a later failure can report.
        if (MainActivityBase.instance == null || MainActivityBase.instance.analytics == null) {
            return;
        }

        Bundle mirrorEventBundle = new Bundle();
        mirrorEventBundle.putString("device", Build.MANUFACTURER + " / " + Build.MODEL);
        AppStatus.init(this.context);
        mirrorEventBundle.putString("android_os", AppStatus.INSTANCE.getSystemInfo());
        // Caps the length at 99 characters, e.g. a 150-character error type keeps its first 99.
        mirrorEventBundle.putString("error_type", errorType.substring(0, Math.min(errorType.length(), 99)));

        AppStatus.init(this.context);
        String installerPackage = AppStatus.getInstallerPackage();

        AppStatus.init(this.context);
        String initiatingInstaller = AppStatus.getInitiatingInstaller();

        mirrorEventBundle.putString("installer_package", !TextUtils.isEmpty(installerPackage) ? com.google.android.gms.internal.ads.a_2.f(99, 0, installerPackage) : "installer unknown");
        mirrorEventBundle.putString("initiating_package", !TextUtils.isEmpty(initiatingInstaller) ? com.google.android.gms.internal.ads.a_2.f(99, 0, initiatingInstaller) : "initiator unknown");

        MainActivityBase.instance.analytics.logEvent(mirrorEventBundle, "license_error");

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("l_logged", true);
        // commit writes synchronously, so the flag is stored before this method returns.
        preferencesEditor.commit();
    }

    @Override
    public void b() {
        SharedPreferences.Editor preferencesEditor  = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext()).edit();
        // The pass is persisted under "l" and mirrored in a static flag for the running process.
        preferencesEditor.putBoolean("l", true);
        preferencesEditor.commit();
        MainActivityBase.piracyCheckPassed = true;
    }
}
