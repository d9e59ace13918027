/*
 * Dispatches a dialog button click to one of four actions chosen by mode, casting target and
 * payload to the types that mode expects. Mode 0 sends a Roku select and then opens a confirmation
 * dialog. That dialog's positive button is locked by CountdownOnShowListener, and its two buttons
 * are ConfirmDialogClickListeners that read this instance's target and payload back. The other
 * modes start an activity or send a feedback email.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.RokuService;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import app.core.AppStatus;

/**
 * The types of target and payload depend on mode. Mode 0 takes a MainActivity and a
 * ConnectableDevice. Mode 1 takes a MainActivity and an Intent. Mode 2 takes a MainActivityBase
 * and a String. Any other mode takes AppStatus and an Intent.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    /**
     * Any value other than 0, 1 or 2 falls to the default branch, so an unknown mode is handled as
     * the AppStatus case.
     */
    public final int mode;
    public final Object target;
    public final Object payload;

    public ActionClickListener(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object payload = this.payload;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                ConnectableDevice connectableDevice = (ConnectableDevice) payload;
                // The null check only guards the select; the dialog below opens whether or not the
                // device has the Roku capability.
                if (!(connectableDevice.getCapability(RokuService.class) == null)) {
                    connectableDevice.getCapability(RokuService.class).sendSelect();
                }
                try {
                    // The builder uses the static MainActivityBase.appContext, not mainActivity,
                    // so show() can throw BadTokenException; the catch logs it and no dialog
                    // appears.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                    // Negative gets ConfirmDialogClickListener mode 0 (sends HOME) and positive
                    // gets mode 1 (posts work on the activity); both keep this instance as owner.
                    builder.setTitle(mainActivity.getResources().getString(2131820774)).setMessage(mainActivity.getResources().getString(2131820773)).setCancelable(false).setPositiveButton(mainActivity.getResources().getString(2131820990), new ConfirmDialogClickListener(this, 1)).setNegativeButton(mainActivity.getResources().getString(2131820621), new ConfirmDialogClickListener(this, 0));
                    AlertDialog create = builder.create();
                    // Registered before show() so the positive button is disabled with its 20 s
                    // countdown from the moment the dialog appears.
                    create.setOnShowListener(new CountdownOnShowListener(this, 0));
                    create.show();
                    return;
                } catch (WindowManager.BadTokenException unused) {
                    Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                    return;
                }
            case 1:
                ((MainActivity) target).startActivity((Intent) payload);
                return;
            case 2:
                MainActivityBase.sendFeedbackEmail((MainActivityBase) target, (String) payload);
                return;
            default:
                AppStatus appStatus = (AppStatus) target;
                // The flag is cleared before the activity starts, and the start goes through the
                // static AppStatus.appContext rather than the target.
                appStatus.powerSaveDialogShown = false;
                AppStatus.appContext.startActivity((Intent) payload);
                return;
        }
    }
}
