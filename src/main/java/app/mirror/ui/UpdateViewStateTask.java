/*
 * Recomputes which panels of a BaseRemoteActivity are visible from network state, the connected
 * device and the discovery results. Without network it shows the error panel and a snackbar, but
 * only while the static networkErrorShown flag is false. With network it leaves everything as it
 * is while the settings or help panel is open. Otherwise it chooses between the disconnected
 * layout (searching or no devices) and the connected layout (home or mirroring). In the no-devices
 * case it also schedules ActionTask 22 ten seconds later.
 */
package app.mirror.ui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.google.android.gms.internal.ads.a_2;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

import app.core.AppStatus;

public final class UpdateViewStateTask implements Runnable {
    public final BaseRemoteActivity activity;

    public UpdateViewStateTask(BaseRemoteActivity baseRemoteActivity) {
        this.activity = baseRemoteActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppStatus.init(BaseRemoteActivity.appContext);
        boolean networkAvailable = AppStatus.INSTANCE.isNetworkAvailable();
        if (networkAvailable) {
            // Visibility 0 is View.VISIBLE and 8 is View.GONE, here and below.
            if (this.activity.settingsPanel.getVisibility() == 0 || this.activity.helpPanel.getVisibility() == 0) {
                return;
            }
            ConnectableDevice connectableDevice = this.activity.connectedDevice;
            // Disconnected means no device at all, or a device that is not connected while no
            // connection is in progress and alternativeMode is off. For example, a known but
            // unconnected device with alternativeMode true still takes the connected layout.
            if (connectableDevice == null || (!connectableDevice.isConnected() && !this.activity.connectingFlag && (this.activity.connectedDevice == null || !this.activity.alternativeMode))) {
                this.activity.disconnectedPanel.setVisibility(0);
                this.activity.homePanel.setVisibility(8);
                this.activity.mirrorControls.setVisibility(8);
                this.activity.mirrorPanel.setVisibility(8);
                this.activity.progressView.setVisibility(8);
                DiscoveryManager discoveryManager = this.activity.discoveryManager;
                // A null discoveryManager is handled like a non-empty list: only a known empty
                // device list shows the no-devices panel, and anything else shows the searching
                // panel.
                if (discoveryManager == null || discoveryManager.getCompatibleDevices().size() != 0) {
                    this.activity.noDevicesPanel.setVisibility(8);
                    this.activity.searchingPanel.setVisibility(0);
                    this.activity.emptyPanel.setVisibility(8);
                    this.activity.errorPanel.setVisibility(8);
                    return;
                }
                this.activity.noDevicesPanel.setVisibility(0);
                this.activity.searchingPanel.setVisibility(8);
                this.activity.emptyPanel.setVisibility(8);
                this.activity.errorPanel.setVisibility(8);
                // Each run that reaches here posts another ActionTask 22 after 10000 ms, on a
                // Handler bound to the calling thread's looper.
                new Handler().postDelayed(new ActionTask(this, 22), 10000);
            } else {
                // Net effect: progressView ends hidden when alternativeMode is on and visible
                // otherwise.
                this.activity.progressView.setVisibility(0);
                if (this.activity.alternativeMode) {
                    this.activity.progressView.setVisibility(8);
                } else {
                    this.activity.progressView.setVisibility(0);
                }
                if (this.activity.mirroringActive) {
                    this.activity.disconnectedPanel.setVisibility(8);
                    this.activity.homePanel.setVisibility(8);
                    this.activity.mirrorControls.setVisibility(0);
                    this.activity.mirrorPanel.setVisibility(0);
                } else if (this.activity.mirrorPanel.getVisibility() != 0 || this.activity.mirrorControls.getVisibility() != 8) {
                    this.activity.disconnectedPanel.setVisibility(8);
                    this.activity.homePanel.setVisibility(0);
                    this.activity.mirrorControls.setVisibility(8);
                    this.activity.mirrorPanel.setVisibility(8);
                }
            }
        } else if (!BaseRemoteActivity.networkErrorShown) {
            this.activity.disconnectedPanel.setVisibility(0);
            this.activity.homePanel.setVisibility(8);
            this.activity.mirrorControls.setVisibility(8);
            this.activity.mirrorPanel.setVisibility(8);
            this.activity.noDevicesPanel.setVisibility(8);
            this.activity.searchingPanel.setVisibility(8);
            this.activity.emptyPanel.setVisibility(8);
            this.activity.errorPanel.setVisibility(0);
            this.activity.progressView.setVisibility(8);
            // The message and the background colour below come from resources referenced by
            // number.
            Snackbar snackbar = Snackbar.g(this.activity.snackbarParent, this.activity.getResources().getString(2131820969));
            snackbar.i();
            snackbar.e = 10000;
            snackbar.j(new PersistentSnackbarCallback());
            View view = snackbar.c;
            view.setBackgroundColor(this.activity.getResources().getColor(2131099714));
            a_2.q((TextView) view.findViewById(R.id.snackbar_text), -1, 6, snackbar);
        }
    }
}
