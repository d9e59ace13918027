package app.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import runnables.RetryRunnable;

import state.ConnectionFlags;

/**
 * Dialog click handler. Type 1 finishes the activity, and any other type opens the app's store
 * page. Every branch clears dialogShown so the dialog can be shown again.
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
        // activityRef.context must be a LicenseErrorCallback whose context is an Activity, or the
        // casts throw ClassCastException.
        switch (this.actionType) {
            case 0: // redirect to the app store
                RetryRunnable activity = this.activityRef;
                ConnectionFlags.dialogShown = false;
                try {
                    // If no app can handle the market URI, the activity is finished instead.
                    Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ((LicenseErrorCallback) activity.context).context.getPackageName()));
                    ((LicenseErrorCallback) activity.context).context.startActivity(installIntent);
                } catch (ActivityNotFoundException ignored) {
                    if (!((Activity) ((LicenseErrorCallback) activity.context).context).isFinishing()) {
                        ((Activity) ((LicenseErrorCallback) activity.context).context).finish();
                    }
                }
                break;
            case 1: // close/finish the activity/app
                ConnectionFlags.dialogShown = false;
                if (!((Activity) ((LicenseErrorCallback) this.activityRef.context).context).isFinishing()) {
                    ((Activity) ((LicenseErrorCallback) this.activityRef.context).context).finish();
                }
                break;
            default: // redirect to the app store
                RetryRunnable activityDefault = this.activityRef;
                ConnectionFlags.dialogShown = false;
                try {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ((LicenseErrorCallback) activityDefault.context).context.getPackageName()));
                    ((LicenseErrorCallback) activityDefault.context).context.startActivity(installIntent);
                } catch (ActivityNotFoundException ignored) {
                    if (!((Activity) ((LicenseErrorCallback) activityDefault.context).context).isFinishing()) {
                        ((Activity) ((LicenseErrorCallback) activityDefault.context).context).finish();
                    }
                }
                break;
        }
    }
}
