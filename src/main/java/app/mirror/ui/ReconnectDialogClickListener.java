/*
 * Both kinds reach the device through owner.holder, an HttpResultCallback, and send the home key
 * only when the device offers RokuService. Kind 0 then returns, while every other kind also posts
 * TaggedRunnable 26 through the holder's activity. The button index is ignored.
 */
package app.mirror.ui;

import android.content.DialogInterface;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.RokuService;

import app.tasks.TaggedRunnable;

/**
 * Button handler for the reconnect dialog. Both kinds send the home command when the device has
 * RokuService.
 */
public final class ReconnectDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ReconnectPromptRunnable owner;

    public ReconnectDialogClickListener(ReconnectPromptRunnable reconnectPromptRunnable, int kind) {
        this.kind = kind;
        this.owner = reconnectPromptRunnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Every kind other than 0 takes the default branch, not only kind 1.
        switch (this.kind) {
            case 0:
                // Kind 0 tolerates a null device. Kind 1 below needs holder.device to be non-null.
                ReconnectPromptRunnable reconnectPromptRunnable = this.owner;
                ConnectableDevice connectableDevice = reconnectPromptRunnable.holder.device;
                // The && checks run left to right, so getCapability is not called on a null
                // device, and the home key is skipped when RokuService is absent.
                if (connectableDevice != null && connectableDevice.getCapability(RokuService.class) != null) {
                    reconnectPromptRunnable.holder.device.getCapability(RokuService.class).sendHome();
                    return;
                }
                return;
            default:
                HttpResultCallback httpResultCallback = this.owner.holder;
                // getCapability is called twice on the same device, once to test and once to send.
                if (httpResultCallback.device.getCapability(RokuService.class) != null) {
                    httpResultCallback.device.getCapability(RokuService.class).sendHome();
                }
                // Only the go-home button posts task 26 to the UI thread, and it does so even when
                // no home command was sent.
                httpResultCallback.activity.runOnUiThread(new TaggedRunnable(this, 26));
                return;

        }
    }
}
