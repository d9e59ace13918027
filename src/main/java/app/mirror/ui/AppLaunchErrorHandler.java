/*
 * Reacts to the result of an app launch on the connected receiver. On success it stores the
 * returned LaunchSession on the activity. On error it clears the receiver's IP and names, detaches
 * and disconnects any connected device, and schedules a TaggedRunnable one second later. It then
 * shows one of three dialogs, chosen from the error message. Each dialog is built on
 * MainActivityBase.appContext, and a BadTokenException while showing it is only logged, so the
 * handler still returns normally.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import app.tasks.TaggedRunnable;

import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import de.zallarex.screen.mirroring.app.roku.R;

public final class AppLaunchErrorHandler implements Launcher.AppLaunchListener {
    public final MainActivityBase activity;
    /**
     * Only chooses the body text of the generic failure dialog: debug_info when set,
     * default_message otherwise.
     */
    public final boolean isDebugVisible;

    public AppLaunchErrorHandler(MainActivityBase mirrorActivity, boolean isDebugVisible) {
        this.activity = mirrorActivity;
        this.isDebugVisible = isDebugVisible;
    }

    @Override
    public final void onError(ServiceCommandError serviceCommandError) {
        String message;
        MainActivityBase mirrorActivity = this.activity;
        mirrorActivity.receiverIp = "";
        // The model is kept for the dialogs below.
        String receiverModel = mirrorActivity.receiverName;
        // From here on the activity reports Unknown for both names until something sets them
        // again, so the dialogs must use receiverModel instead.
        mirrorActivity.receiverName = "Unknown";
        mirrorActivity.deviceName = "Unknown";
        // With no device held, only the fields above are reset; otherwise the listener is removed
        // before disconnect() and the reference is cleared.
        if (mirrorActivity.connectedDevice != null) {
            mirrorActivity.connectedDevice.removeListener(mirrorActivity.deviceListener);
            this.activity.connectedDevice.disconnect();
            this.activity.connectedDevice = null;
        }
        // new Handler() binds to the calling thread's Looper, so this needs a thread that has one;
        // the task runs 1000 ms later whichever dialog is shown below.
        new Handler().postDelayed(new TaggedRunnable(this, 28), 1000L);
        // Only an exact, case-sensitive message of Unauthorized gets the developer-mode dialog,
        // whose text is enable_dev_mode followed directly by the saved model.
        if (serviceCommandError != null && serviceCommandError.getMessage() != null && serviceCommandError.getMessage().equals("Unauthorized")) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                builder.setTitle("Disabled " + this.activity.getResources().getString(R.string.developer_mode)).setMessage(this.activity.getResources().getString(R.string.enable_dev_mode) + receiverModel).setCancelable(true).setPositiveButton(this.activity.getResources().getString(R.string.read_more), new DialogClickListener(7));
                builder.create().show();
            } catch (WindowManager.BadTokenException e2) {
                Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }
        } else if (serviceCommandError == null || serviceCommandError.getMessage() == null || !serviceCommandError.getMessage().contains("failed to connect")) {
            if (this.isDebugVisible) {
                message = this.activity.getResources().getString(R.string.debug_info);
            } else {
                message = this.activity.getResources().getString(R.string.default_message);
            }
            try {
                String debugText = "";
                // The debug suffix takes the message from the error object but the code from
                // activity.lastError.
                if (serviceCommandError != null) {
                    StringBuilder sb = new StringBuilder("\n\nDebug: errorMsg: ");
                    sb.append(serviceCommandError.getMessage());
                    sb.append(", errorCode: ");
                    mirrorActivity = this.activity;
                    sb.append(mirrorActivity.lastError);
                    debugText = sb.toString();
                }
                AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivityBase.appContext);
                // Example body with a non-null error: message, then the model, then a blank line
                // and Debug: errorMsg: <message>, errorCode: <lastError>.
                builder2.setTitle(this.activity.getResources().getString(R.string.mirroring_failed)).setMessage(message + receiverModel + debugText).setCancelable(true).setPositiveButton(this.activity.getResources().getString(R.string.read_more), new DialogClickListener(9));
                builder2.create().show();
            } catch (WindowManager.BadTokenException e4) {
                Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }
        } else {
            try {
                MainActivityBase mirrorActivity2 = this.activity;
                AlertDialog.Builder builder3 = new AlertDialog.Builder(MainActivityBase.appContext);
                // Unlike the other two dialogs, this one does not include the receiver model.
                builder3.setTitle(mirrorActivity2.getResources().getString(R.string.connection_failed)).setMessage(mirrorActivity2.getResources().getString(R.string.connection_failed_text)).setCancelable(true).setPositiveButton(mirrorActivity2.getResources().getString(R.string.read_more), new DialogClickListener(8));
                builder3.create().show();
            } catch (WindowManager.BadTokenException e3) {
                Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        // Replaces any earlier launchSession; the cast throws ClassCastException if the result is
        // not a LaunchSession.
        this.activity.launchSession = (LaunchSession) obj;
    }
}
