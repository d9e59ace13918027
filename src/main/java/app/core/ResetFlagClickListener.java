/*
 * Clicking a dialog button clears one "shown" flag on the given AppStatus, chosen by action: 0 the
 * VPN flag, 1 power-save, 2 connection.
 */
package app.core;

import android.content.DialogInterface;

public final class ResetFlagClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppStatus state;

    public ResetFlagClickListener(AppStatus appStatus, int action) {
        this.action = action;
        this.state = appStatus;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        AppStatus appStatus = this.state;
        switch (this.action) {
            case 0:
                // Only a click with action 0 also marks the VPN dialog dismissed; the cancel
                // listener leaves that flag alone.
                appStatus.vpnDialogDismissed = true;
                appStatus.vpnDialogShown = false;
                return;
            case 1:
                appStatus.powerSaveDialogShown = false;
                return;
            case 2:
                appStatus.connectionDialogShown = false;
                return;
            // Actions above 2 clear the VPN shown flag but leave vpnDialogDismissed unchanged.
            default:
                appStatus.vpnDialogShown = false;
                return;
        }
    }
}
