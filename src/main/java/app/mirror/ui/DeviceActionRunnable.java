/*
 * Runs one device step chosen by the action code, using the activity and device carried by an
 * HttpResultCallback. Code 0 registers the activity's device listener and starts the connection.
 * Codes 1 and 2 show a dialog naming the device model. Every other code shows a connecting spinner
 * and posts a tagged follow-up three seconds later. Fields are read from the holder when the task
 * runs, not when it is created, so holder.activity, and holder.device for codes 0 to 2, must be
 * set by then.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.connectsdk.device.ConnectableDevice;

import androidx.appcompat.app.AppCompatActivity;
import app.tasks.TaggedRunnable;
import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Runs one of several device actions chosen by the action code: connecting to the device,
 * showing the disabled or limited dialog, or showing the connecting progress dialog.
 */
public final class DeviceActionRunnable implements Runnable {
    public final HttpResultCallback holder;
    public final int action;

    public DeviceActionRunnable(HttpResultCallback holder, int action) {
        this.action = action;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivityBase mirrorActivity = this.holder.activity;
                ConnectableDevice connectableDevice = this.holder.device;
                // The listener is registered before connect() begins, so it is already attached
                // when connection callbacks are delivered.
                connectableDevice.addListener(mirrorActivity.deviceListener);
                connectableDevice.connect();
                return;
            case 1:
                AppCompatActivity activityHolder = this.holder.activity;
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                    // holder.device must be non-null here because getModelName() is called on it.
                    // A BadTokenException from a window that is gone is only logged.
                    builder.setTitle("Disabled " + activityHolder.getResources().getString(R.string.chromecast2)).setMessage(activityHolder.getResources().getString(R.string.cc_disabled_) + this.holder.device.getModelName()).setCancelable(true).setPositiveButton(activityHolder.getResources().getString(R.string.ok), new DialogClickListener(2));
                    builder.create().show();
                    return;
                } catch (WindowManager.BadTokenException unused) {
                    Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                    return;
                }
            case 2:
                AppCompatActivity activityHolder2 = this.holder.activity;
                try {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivityBase.appContext);
                    // Same layout as case 1, but with a "Limited" title and click-listener kind 3
                    // instead of 2.
                    builder2.setTitle("Limited " + activityHolder2.getResources().getString(R.string.chromecast2)).setMessage(activityHolder2.getResources().getString(R.string.cc_disabled_) + this.holder.device.getModelName()).setCancelable(true).setPositiveButton(activityHolder2.getResources().getString(R.string.ok), new DialogClickListener(3));
                    builder2.create().show();
                    return;
                } catch (WindowManager.BadTokenException unused2) {
                    Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                    return;
                }
            default:
                MainActivity mainActivity = this.holder.activity;
                try {
                    // The dialog is stored on the activity so other code can reach it later. With
                    // setCancelable(false) the back key cannot close it.
                    mainActivity.connectProgressDialog = new ProgressDialog(MainActivityBase.appContext);
                    mainActivity.connectProgressDialog.setIndeterminate(true);
                    mainActivity.connectProgressDialog.setMessage(mainActivity.getResources().getString(R.string.title_connecting));
                    mainActivity.connectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mainActivity.connectProgressDialog.setCancelable(false);
                    mainActivity.connectProgressDialog.show();
                } catch (WindowManager.BadTokenException unused3) {
                    Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                }
                // The follow-up is posted even when showing the dialog failed. The no-argument
                // Handler needs a Looper on the running thread.
                new Handler().postDelayed(new TaggedRunnable(this, 23), 3000L);
                return;

        }
    }
}
