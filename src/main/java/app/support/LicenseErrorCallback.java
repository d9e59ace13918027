/*
 * Handles both outcomes of a license check. On failure it builds a message from the error, adding
 * installer details only for an invalid installer ID. It then asks the main activity to show a
 * retry dialog unless one is already up, and logs an analytics event at most once across runs. On
 * success it sets the "l" preference and the static casting flag. The dialog post reads
 * MainActivityBase.instance without a null check, so it must be set whenever doNotAllow runs with
 * retryDialogShown false.
 */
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
import app.core.Helpers;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

import state.AppState;

import tasks.RetryRunnable;

/**
 * doNotAllow() runs on license failure: it shows a dialog and logs one analytics event while the
 * l_logged preference is unset. allow() runs on success and records the pass.
 */
public final class LicenseErrorCallback extends PiracyCheckerCallback {
    /**
     * Used for package lookups, default preferences and AppStatus.init; StoreRedirectListener
     * later casts it to Activity, so a non-Activity context only works until a dialog button is
     * clicked.
     */
    public final Context context;
    public final boolean licenseChecked;

    public LicenseErrorCallback(Context context, boolean licenseChecked) {
        this.context = context;
        this.licenseChecked = licenseChecked;
    }

    @Override
    public void doNotAllow(PiracyCheckerError error, PirateApp pirateApp) {
        // The error's text serves as both the dialog message base and the analytics error_type
        // value.
        String errorType = error.toString();
        String packageName;

        // Only INVALID_INSTALLER_ID gets installer details; every other error shows just its text.
        if (error.equals(PiracyCheckerError.INVALID_INSTALLER_ID)) {
            String installer = "";
            String initiatingPackageName = "";

            // From API 30 the install source gives both installer and initiator; earlier APIs only
            // give the installer, so initiatingPackageName stays empty and no Initiator line is
            // added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName())
                                   .getInstallingPackageName();

                    initiatingPackageName = context.getPackageManager().getInstallSourceInfo(context.getPackageName())
                                                   .getInitiatingPackageName();

                    // An empty initiator becomes "Not Set" so the Initiator line is still printed
                    // on API 30+.
                    if (TextUtils.isEmpty(initiatingPackageName)) {
                        initiatingPackageName = "Not Set";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // If the app's own package cannot be found, both lines show N/A.
                    installer = "N/A";
                    initiatingPackageName = "N/A";
                }
            } else {
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }

            // Example: a null installer on API 30 with no initiator gives "<error>\n\nInstaller:
            // Not Set\nInitiator: Not Set".
            packageName = errorType + "\n\nInstaller: "
                    + (!TextUtils.isEmpty(installer) ? installer : "Not Set");

            if (!TextUtils.isEmpty(initiatingPackageName)) {
                packageName = packageName + "\nInitiator: " + initiatingPackageName;
            }
        } else {
            packageName = errorType;
        }

        // The flag keeps a second dialog from stacking on the first; StoreRedirectListener clears
        // it on any button click.
        if (!AppState.retryDialogShown) {
            // The runnable keeps this callback, which is how StoreRedirectListener later reaches
            // the context through activityRef.callback.
            MainActivityBase.instance.runOnUiThread(new RetryRunnable(19, this, packageName, false));
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());

        // Once l_logged is true, later failures still show the dialog but log nothing.
        if (preferences.getBoolean("l_logged", false)) {
            return;
        }

        // Skipping here leaves l_logged false, so a later failure with analytics available can
        // still log the event.
        if (MainActivityBase.instance == null || MainActivityBase.instance.analytics == null) {
            return;
        }

        Bundle mirrorEventBundle = new Bundle();
        mirrorEventBundle.putString("device", Build.MANUFACTURER + " / " + Build.MODEL);
        AppStatus.init(this.context);
        mirrorEventBundle.putString("android_os", AppStatus.INSTANCE.getSystemInfo());
        // Cut to at most 99 characters: a 150-character text keeps its first 99, a 20-character
        // one is unchanged.
        mirrorEventBundle.putString("error_type", errorType.substring(0, Math.min(errorType.length(), 99)));

        AppStatus.init(this.context);
        String installerPackage = AppStatus.getInstallerPackage();

        AppStatus.init(this.context);
        String initiatingInstaller = AppStatus.getInitiatingInstaller();

        // Empty or null values get placeholder text rather than being passed to Helpers.truncate.
        mirrorEventBundle.putString("installer_package", !TextUtils.isEmpty(installerPackage) ? Helpers.truncate(installerPackage, 99) : "installer unknown");
        mirrorEventBundle.putString("initiating_package", !TextUtils.isEmpty(initiatingInstaller) ? Helpers.truncate(initiatingInstaller, 99) : "initiator unknown");

        MainActivityBase.instance.analytics.logEvent("license_error", mirrorEventBundle);

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("l_logged", true);
        // commit writes synchronously, so the flag is stored before doNotAllow returns.
        preferencesEditor.commit();
    }

    @Override
    public void allow() {
        // Neither the "l" preference nor isCasting is reset anywhere in this class.
        SharedPreferences.Editor preferencesEditor  = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext()).edit();
        preferencesEditor.putBoolean("l", true);
        preferencesEditor.commit();
        MainActivityBase.isCasting = true;
    }
}
