/*
 * Reacts to the result of launching the receiver app on a connected device. On success it stores
 * the returned launch session on the activity. On failure it tears down mirroring, drops the
 * device connection, posts a delayed tagged task and then shows one of three dialogs chosen from
 * the error message. All the state it changes lives on the shared MainActivityBase passed in, so
 * any code that reads receiverIp, receiverName, deviceName or connectedDevice after onError sees
 * the reset values.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import app.tasks.TaggedRunnable;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * use4kMessage selects the 4K failure message for errors that match neither known message.
 */
public final class AppLaunchErrorListener implements Launcher.AppLaunchListener {
    public final boolean use4kMessage;
    public final MainActivityBase activity;

    public AppLaunchErrorListener(MainActivityBase activity, boolean use4kMessage) {
        this.activity = activity;
        this.use4kMessage = use4kMessage;
    }

    @Override
    public final void onError(ServiceCommandError serviceCommandError) {
        String str;
        // Teardown runs before any dialog is built, so the server stop is scheduled and mirroring
        // stopped even when a dialog later fails with BadTokenException.
        this.activity.scheduleServerStop();
        MainActivityBase mirrorActivity = this.activity;
        mirrorActivity.stopMirroring();
        mirrorActivity.receiverIp = "";
        // The model is kept for the dialogs below.
        String receiverModel = mirrorActivity.receiverName;
        mirrorActivity.receiverName = "Unknown";
        mirrorActivity.deviceName = "Unknown";
        ConnectableDevice connectableDevice = mirrorActivity.connectedDevice;
        // The activity's deviceListener is detached before disconnect, then the field is nulled so
        // later code sees no device. When no device is stored this block is skipped.
        if (connectableDevice != null) {
            connectableDevice.removeListener(mirrorActivity.deviceListener);
            mirrorActivity.connectedDevice.disconnect();
            mirrorActivity.connectedDevice = null;
        }
        // The no-argument Handler binds to the calling thread's Looper, so onError must run on a
        // thread that has one. The tagged task runs about 1000 ms later.
        new Handler().postDelayed(new TaggedRunnable(this, 27), 1000L);
        // Branches are tried in order: an exact "Unauthorized" message first, then any message
        // containing "failed to connect", else the generic dialog. A null error or null message
        // always falls to the generic dialog. For example, "Socket failed to connect" picks the
        // network dialog.
        if (serviceCommandError != null && serviceCommandError.getMessage() != null && serviceCommandError.getMessage().equals("Unauthorized")) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                builder.setTitle("Disabled " + mirrorActivity.getResources().getString(R.string.chromecast2)).setMessage(mirrorActivity.getResources().getString(R.string.cc_disabled_) + receiverModel).setCancelable(true).setPositiveButton(mirrorActivity.getResources().getString(R.string.ok), new DialogClickListener(4));
                builder.create().show();
            } catch (WindowManager.BadTokenException unused) {
                Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }
        } else if (serviceCommandError != null && serviceCommandError.getMessage() != null && serviceCommandError.getMessage().contains("failed to connect")) {
            try {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivityBase.appContext);
                builder2.setTitle(mirrorActivity.getResources().getString(R.string.oops_failed_to_connect)).setMessage(mirrorActivity.getResources().getString(R.string.there_is_some_issue_with_the_network)).setCancelable(true).setPositiveButton(mirrorActivity.getResources().getString(R.string.ok), new DialogClickListener(5));
                builder2.create().show();
            } catch (WindowManager.BadTokenException unused2) {
                Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }
        } else {
            if (this.use4kMessage) {
                str = mirrorActivity.getResources().getString(R.string.main_failure_4k);
            } else {
                str = mirrorActivity.getResources().getString(R.string.main_failure);
            }
            try {
                // Debug details are appended only when an error object exists. With a null error
                // the message is just the failure text followed by the saved model name.
                String debugInfo = serviceCommandError != null ? "\n\nDebug: errorMsg: " + serviceCommandError.getMessage() + ", errorCode: " + mirrorActivity.lastError : "";
                AlertDialog.Builder builder3 = new AlertDialog.Builder(MainActivityBase.appContext);
                builder3.setTitle(mirrorActivity.getResources().getString(R.string.could_off_connected_to_app)).setMessage(str + receiverModel + debugInfo).setCancelable(true).setPositiveButton(mirrorActivity.getResources().getString(R.string.ok), new DialogClickListener(6));
                builder3.create().show();
            } catch (WindowManager.BadTokenException unused3) {
                Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        // The cast assumes the callback delivers a LaunchSession, and any other type throws
        // ClassCastException.
        this.activity.launchSession = (LaunchSession) obj;
    }
}
