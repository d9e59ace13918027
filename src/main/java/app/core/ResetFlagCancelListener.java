/*
 * Cancelling a dialog clears one "shown" flag on the given AppStatus, chosen by action: 0 the VPN
 * flag, 1 the power-save flag, any other value the connection flag.
 */
package app.core;

import android.content.DialogInterface;

public final class ResetFlagCancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final AppStatus state;

    public ResetFlagCancelListener(AppStatus appStatus, int action) {
        this.action = action;
        this.state = appStatus;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        AppStatus appStatus = this.state;
        switch (this.action) {
            case 0:
                appStatus.vpnDialogShown = false;
                return;
            case 1:
                appStatus.powerSaveDialogShown = false;
                return;
            // Any action above 1 lands here, not only 2.
            default:
                appStatus.connectionDialogShown = false;
                return;
        }
    }
}
