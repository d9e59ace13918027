/*
 * Handles both buttons of the confirmation dialog built by ActionClickListener mode 0, reading the
 * device and activity from that owner. Mode 0 sends HOME to the Roku device. Any other mode posts
 * TaggedRunnable 22 onto the activity's UI thread.
 */
package app.mirror.ui;

import android.content.DialogInterface;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.RokuService;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import app.tasks.TaggedRunnable;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ActionClickListener owner;

    public ConfirmDialogClickListener(ActionClickListener owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                ActionClickListener actionClickListener = this.owner;
                ConnectableDevice connectableDevice = (ConnectableDevice) actionClickListener.payload;
                // A null device or one without the Roku capability makes the click do nothing.
                if (!(connectableDevice == null || connectableDevice.getCapability(RokuService.class) == null)) {
                    ((ConnectableDevice) actionClickListener.payload).getCapability(RokuService.class).sendHome();
                    return;
                }
                return;
            default:
                ((MainActivity) this.owner.target).runOnUiThread(new TaggedRunnable(this, 22));
                return;
        }
    }
}
