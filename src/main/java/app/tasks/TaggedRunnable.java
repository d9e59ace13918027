/*
 * Runs one of many small UI and device tasks chosen by an integer tag, and casts target to
 * whatever type that tag's branch expects. Tags 19 down to 10 form a chain: each step wraps itself
 * as the target of a new TaggedRunnable with the next lower tag, so the original UiRunnable sits
 * one level deeper at every step and each branch must walk back exactly that many levels. Tags 22
 * and 26 likewise hand themselves to a delayed follow-up (21 and 25). The other branches show a
 * pairing-error dialog, launch the app, reconnect a device, refresh status panels or clear a
 * startup flag. A target of the wrong type for its tag fails with ClassCastException at the cast.
 */
package app.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.connectsdk.device.ConnectableDevice;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

import okhttp3.Request;

import app.mirror.ui.ActionClickListener;
import app.mirror.ui.AppLaunchErrorHandler;
import app.mirror.ui.AppLaunchErrorListener;
import app.mirror.ui.ConfirmDialogClickListener;
import app.mirror.ui.ReconnectDialogClickListener;
import app.actions.ActionHolder;
import app.mirror.ui.DeviceActionRunnable;
import app.mirror.ui.HttpResultCallback;
import app.mirror.ui.IntroClickListener;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import app.mirror.ui.MirrorTaskRunnable;
import app.mirror.ui.ReconnectPromptRunnable;
import app.mirror.ui.SettingsClickListener;
import app.mirror.ui.UiRunnable;

/** Runs one of several small tasks, chosen by the tag. */
public final class TaggedRunnable implements Runnable {
    /**
     * Selects the branch in run(); immutable, so one instance always does the same task.
     */
    public final int tag;
    /**
     * Context object for the branch; its required type depends on tag, and for chained tags it is
     * the previous TaggedRunnable in the chain.
     */
    public final Object target;

    public TaggedRunnable(Object target, int tag) {
        this.tag = tag;
        this.target = target;
    }

    /**
     * Each branch returns right after its work; nothing falls through from one case to the next.
     */
    @Override
    public final void run() {
        // Tags 9 to 28 have their own branch; any other value, including a negative one, falls to
        // default and needs an IntroClickListener target.
        switch (this.tag) {
            case 9: {
                MainActivity mainActivity = ((UiRunnable) this.target).activity;
                // Clears the activity's startup flag; nothing else is touched.
                mainActivity.startupHandled = false;
                return;
            }
            // Cases 10 to 19 form a countdown; each step unwraps its chain of runnables back to the UiRunnable.
            case 10: {
                // this.target is the step-11 runnable, so outer is step 12; the UiRunnable lies
                // behind step 19, nine TaggedRunnables (tags 11 to 19) away from this one.
                TaggedRunnable outer = (TaggedRunnable) ((TaggedRunnable) this.target).target;
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) outer.target).target).target).target).target).target).target).target).activity;
                mainActivity.statusText.setText(mainActivity.getResources().getString(R.string.searching));
                ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) outer.target).target).target).target).target).target).target).target).activity.statusText.setOnClickListener(new ActionHolder(this, 4));
                // The click handler receives this step-10 runnable, so it can reach the whole
                // chain through target.
                return;
            }
            case 11: {
                // Nine casts because steps 12 to 19 plus the step-11 target itself lie between
                // here and the UiRunnable.
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).target).target).target).target).activity;
                // Switches back to the UI thread before touching views in step 10.
                mainActivity.runOnUiThread(new TaggedRunnable(this, 10));
                return;
            }
            case 12: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).target).target).target).activity;
                // Worked trace from step 19: digits 4, 3, 2 and 1 appear about one second apart,
                // then the searching text about one second after 1.
                mainActivity.statusText.setText("1");
                // The no-argument Handler binds to the current thread's Looper; this step runs
                // through runOnUiThread, so the delayed step lands on the main thread.
                new Handler().postDelayed(new TaggedRunnable(this, 11), 1000);
                return;
            }
            // Odd tags in the countdown only hop to the UI thread; even tags set a digit and wait
            // one second.
            case 13: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).target).target).activity;
                mainActivity.runOnUiThread(new TaggedRunnable(this, 12));
                return;
            }
            case 14: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).target).activity;
                mainActivity.statusText.setText("2");
                new Handler().postDelayed(new TaggedRunnable(this, 13), 1000);
                return;
            }
            case 15: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).activity;
                mainActivity.runOnUiThread(new TaggedRunnable(this, 14));
                return;
            }
            case 16: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).activity;
                mainActivity.statusText.setText("3");
                new Handler().postDelayed(new TaggedRunnable(this, 15), 1000);
                return;
            }
            case 17: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).activity;
                mainActivity.runOnUiThread(new TaggedRunnable(this, 16));
                return;
            }
            case 18: {
                // Step 18's target is step 19, whose target is the starting UiRunnable.
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) this.target).target).activity;
                mainActivity.statusText.setText("4");
                new Handler().postDelayed(new TaggedRunnable(this, 17), 1000);
                return;
            }
            // Entry point of the countdown; target must be the UiRunnable itself.
            case 19: {
                MainActivity mainActivity = ((UiRunnable) this.target).activity;
                // Passing this as target is what starts the nesting each later step unwraps.
                mainActivity.runOnUiThread(new TaggedRunnable(this, 18));
                return;
            }
            // Target must be an HttpResultCallback carrying both the activity and the device.
            case 20: {
                HttpResultCallback httpResultCallback = (HttpResultCallback) this.target;
                MainActivity activityHolder = httpResultCallback.activity;
                ConnectableDevice connectableDevice = httpResultCallback.device;
                try {
                    // Built on the shared app context rather than the activity, so a bad window
                    // token is caught below instead of crashing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                    // The dialog cannot be dismissed by back or outside touch; only Reconnect or
                    // Cancel closes it, and the device's friendly name fills the message's format
                    // placeholder.
                    builder.setTitle(activityHolder.getResources().getString(R.string.pair_error_title)).setMessage(String.format(activityHolder.getResources().getString(R.string.pair_error_message), connectableDevice.getFriendlyName())).setCancelable(false).setPositiveButton(activityHolder.getResources().getString(R.string.reconnect), new ActionClickListener(activityHolder, connectableDevice, 0)).setNegativeButton(activityHolder.getResources().getString(R.string.cancel), new SettingsClickListener(connectableDevice, 0));
                    builder.create().show();
                    return;
                } catch (WindowManager.BadTokenException e) {
                    Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                    return;
                }
            }
            // Runs about three seconds after step 22; target is that step-22 runnable, whose
            // target holds the ConfirmDialogClickListener.
            case 21: {
                ConfirmDialogClickListener confirmDialogClickListener = (ConfirmDialogClickListener) ((TaggedRunnable) this.target).target;
                ActionClickListener actionClickListener = confirmDialogClickListener.owner;
                MainActivity mainActivity = (MainActivity) actionClickListener.target;
                ConnectableDevice connectableDevice = (ConnectableDevice) actionClickListener.payload;
                // The "roku.dev" preference picks the dev app id over the normal one and defaults
                // to false.
                boolean devMode = mainActivity.prefs.getBoolean("roku.dev", false);
                StringBuilder sb = new StringBuilder();
                sb.append("http://");
                sb.append(connectableDevice.getIpAddress());
                sb.append(":8060/query/icon/");
                sb.append(devMode ? mainActivity.devAppId : mainActivity.appId);
                Request request = new Request.Builder().url(sb.toString()).build();
                // The request is asynchronous; its result goes to an HttpResultCallback with tag
                // 2, while the spinner is dismissed right away without waiting.
                mainActivity.httpClient.newCall(request).enqueue(new HttpResultCallback(mainActivity, connectableDevice, 2));
                Dialog dialog = mainActivity.progressDialog;
                if (dialog != null && dialog.isShowing()) {
                    // Dismissing on a finishing or destroyed activity is avoided; the dialog is
                    // then left as is.
                    if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                        mainActivity.progressDialog.dismiss();
                        return;
                    }
                    return;
                }
                return;
            }
            // Shows a blocking spinner, then always schedules step 21 even if showing failed.
            case 22: {
                ActionClickListener actionClickListener = ((ConfirmDialogClickListener) this.target).owner;
                // The field is assigned before show(), so step 21 still finds this dialog if
                // show() throws.
                try {
                    ((MainActivity) actionClickListener.target).progressDialog = new ProgressDialog(MainActivityBase.appContext);
                    ((MainActivity) actionClickListener.target).progressDialog.setIndeterminate(true);
                    MainActivity mainActivity = (MainActivity) actionClickListener.target;
                    mainActivity.progressDialog.setMessage(mainActivity.getResources().getString(R.string.wait));
                    ((MainActivity) actionClickListener.target).progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    ((MainActivity) actionClickListener.target).progressDialog.setCancelable(false);
                    ((MainActivity) actionClickListener.target).progressDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                }
                // Step 21 runs about 3000 ms later on this thread's Looper, with this runnable as
                // its target.
                new Handler().postDelayed(new TaggedRunnable(this, 21), 3000);
                return;
            }
            // Target must be a DeviceActionRunnable whose holder supplies activity and device.
            case 23: {
                HttpResultCallback httpResultCallback = ((DeviceActionRunnable) this.target).holder;
                MainActivityBase.launchRokuApp(httpResultCallback.activity, httpResultCallback.device);
                Dialog dialog = httpResultCallback.activity.connectProgressDialog;
                // The connect spinner is dismissed only when it exists, is showing, and the
                // activity is still alive.
                if (dialog != null && dialog.isShowing() && !httpResultCallback.activity.isFinishing() && !httpResultCallback.activity.isDestroyed()) {
                    httpResultCallback.activity.connectProgressDialog.dismiss();
                    return;
                }
                return;
            }
            // Target must be a ReconnectPromptRunnable.
            case 24: {
                HttpResultCallback httpResultCallback = ((ReconnectPromptRunnable) this.target).holder;
                MainActivityBase mirrorActivity = httpResultCallback.activity;
                ConnectableDevice connectableDevice = httpResultCallback.device;
                // Registers the listener before connect() so events raised by the connection
                // attempt reach it.
                connectableDevice.addListener(mirrorActivity.deviceListener);
                connectableDevice.connect();
                return;
            }
            case 25: {
                // Target is the step-26 runnable, whose target is the ReconnectDialogClickListener
                // that leads to the holder.
                HttpResultCallback httpResultCallback = ((ReconnectDialogClickListener) ((TaggedRunnable) this.target).target).owner.holder;
                MainActivityBase.launchRokuApp(httpResultCallback.activity, httpResultCallback.device);
                return;
            }
            // Waits 500 ms, then runs step 25 with this runnable as its target.
            case 26:
                new Handler().postDelayed(new TaggedRunnable(this, 25), 500);
                return;
            // Tags 27 and 28 do the same refresh but expect different target types.
            case 27:
                ((AppLaunchErrorListener) this.target).activity.updateStatusPanels();
                return;
            case 28:
                ((AppLaunchErrorHandler) this.target).activity.updateStatusPanels();
                return;
            default: {
                // Covers tags 0 to 8, above 28, and negatives alike; all must carry an
                // IntroClickListener.
                MainActivityBase mirrorActivity = ((IntroClickListener) this.target).host;
                // Forwards to a MirrorTaskRunnable with tag 3 on the UI thread.
                mirrorActivity.runOnUiThread(new MirrorTaskRunnable(mirrorActivity, 3));
                return;
            }
        }
    }
}
