package app.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import state.AppState;

import tasks.RetryRunnable;

/**
 * Dialog click handler. Type 1 finishes the activity, and any other type opens the app's store
 * page. Every branch clears retryDialogShown so the dialog can be shown again.
 */
public final class StoreRedirectListener implements DialogInterface.OnClickListener {

    public final int actionType;
    public final RetryRunnable activityRef;

    public StoreRedirectListener(final RetryRunnable activity, final int type) {
        this.actionType = type;
        this.activityRef = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // activityRef.callback must be a LicenseErrorCallback whose context is an Activity, or the
        // casts throw ClassCastException.
        switch (this.actionType) {
            case 0: // redirect to the app store
                RetryRunnable activity = this.activityRef;
                AppState.retryDialogShown = false;
                try {
                    // If no app can handle the market URI, the activity is finished instead.
                    Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ((LicenseErrorCallback) activity.callback).context.getPackageName()));
                    ((LicenseErrorCallback) activity.callback).context.startActivity(installIntent);
                } catch (ActivityNotFoundException ignored) {
                    if (!((Activity) ((LicenseErrorCallback) activity.callback).context).isFinishing()) {
                        ((Activity) ((LicenseErrorCallback) activity.callback).context).finish();
                    }
                }
                break;
            case 1: // close/finish the activity/app
                AppState.retryDialogShown = false;
                if (!((Activity) ((LicenseErrorCallback) this.activityRef.callback).context).isFinishing()) {
                    ((Activity) ((LicenseErrorCallback) this.activityRef.callback).context).finish();
                }
                break;
            default: // redirect to the app store
                RetryRunnable activityDefault = this.activityRef;
                AppState.retryDialogShown = false;
                try {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ((LicenseErrorCallback) activityDefault.callback).context.getPackageName()));
                    ((LicenseErrorCallback) activityDefault.callback).context.startActivity(installIntent);
                } catch (ActivityNotFoundException ignored) {
                    if (!((Activity) ((LicenseErrorCallback) activityDefault.callback).context).isFinishing()) {
                        ((Activity) ((LicenseErrorCallback) activityDefault.callback).context).finish();
                    }
                }
                break;
        }
    }
}
