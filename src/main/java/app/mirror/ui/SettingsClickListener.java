/*
 * Routes a dialog click either to the app's own details page in system settings or to a Roku HOME
 * command. Modes 1, 2 and default each build an ACTION_APPLICATION_DETAILS_SETTINGS intent with a
 * package URI for the activity's package name, then start it from that same activity. They differ
 * only in how the activity is reached from target. Mode 0 sends HOME instead.
 */
package app.mirror.ui;

import android.provider.Settings;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.RokuService;

/**
 * The type of target depends on mode. It is a ConnectableDevice for 0 and may be null. It is a
 * MirrorTaskRunnable for 1 and 2. For any other value it is a SettingsToggleListener whose target is
 * a MainActivityBase. A wrong pairing throws ClassCastException.
 */
public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public SettingsClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Case order does not affect matching: mode 0, listed after default, still matches
        // exactly, and every value other than 0, 1 and 2 reaches default.
        switch (this.mode) {
            case 2:
                MirrorTaskRunnable taskRunnable = (MirrorTaskRunnable) this.target;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // fromParts with a null fragment gives a URI of the form package:<package name>,
                // which names the app whose details screen opens.
                intent.setData(Uri.fromParts("package", taskRunnable.activity.getPackageName(), null));
                taskRunnable.activity.startActivity(intent);
                return;
            case 1:
                Intent intent2 = new Intent();
                intent2.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                MirrorTaskRunnable taskRunnable2 = (MirrorTaskRunnable) this.target;
                intent2.setData(Uri.fromParts("package", taskRunnable2.activity.getPackageName(), null));
                taskRunnable2.activity.startActivity(intent2);
                return;
            default:
                Intent intent3 = new Intent();
                intent3.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                SettingsToggleListener settingsToggleListener = (SettingsToggleListener) this.target;
                // Two hops here: target is a SettingsToggleListener, and its own target supplies
                // both the package name and the context that starts the activity.
                intent3.setData(Uri.fromParts("package", ((MainActivityBase) settingsToggleListener.target).getPackageName(), null));
                ((MainActivityBase) settingsToggleListener.target).startActivity(intent3);
                return;
            case 0:
                ConnectableDevice connectableDevice = (ConnectableDevice) this.target;
                // A null device is allowed and, like a device without the Roku capability, makes
                // the click a no-op.
                if (!(connectableDevice == null || connectableDevice.getCapability(RokuService.class) == null)) {
                    connectableDevice.getCapability(RokuService.class).sendHome();
                }
                return;
        }
    }
}
