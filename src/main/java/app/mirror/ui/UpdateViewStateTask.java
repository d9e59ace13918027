package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import app.core.Helpers;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.R;

import app.core.AppStatus;

public final class UpdateViewStateTask implements Runnable {
    public final MainActivityBase activity;

    public UpdateViewStateTask(MainActivityBase baseRemoteActivity) {
        this.activity = baseRemoteActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // AppStatus is initialized before its INSTANCE is read.
        AppStatus.getInstance(MainActivityBase.appContext);
        boolean networkAvailable = AppStatus.INSTANCE.isNetworkAvailable();
        if (networkAvailable) {
            // While settings or help is visible (VISIBLE is 0), the panels are left unchanged.
            if (this.activity.bottomLayout.getVisibility() == 0 || this.activity.connectingPanel.getVisibility() == 0) {
                return;
            }
            ConnectableDevice connectableDevice = this.activity.connectedDevice;
            // The device counts as disconnected when it is null, or when it is not connected, no
            // connect is pending and alternativeMode is off.
            if (connectableDevice == null || (!connectableDevice.isConnected() && !this.activity.connecting && (this.activity.connectedDevice == null || !this.activity.alternativeEnabled))) {
                this.activity.disconnectedLayout.setVisibility(0);
                this.activity.connectedLayout.setVisibility(8);
                this.activity.castingLayout.setVisibility(8);
                this.activity.castingPanel.setVisibility(8);
                this.activity.deviceIcon.setVisibility(8);
                DiscoveryManager discoveryManager = this.activity.discoveryManager;
                // A null discovery manager, or at least one compatible device, shows the searching
                // panel. Only an empty list shows the no-devices panel.
                if (discoveryManager == null || discoveryManager.getCompatibleDevices().size() != 0) {
                    this.activity.searchingPanel.setVisibility(8);
                    this.activity.devicesFoundPanel.setVisibility(0);
                    this.activity.noDevicesPanel.setVisibility(8);
                    this.activity.noNetworkPanel.setVisibility(8);
                    return;
                }
                this.activity.searchingPanel.setVisibility(0);
                this.activity.devicesFoundPanel.setVisibility(8);
                this.activity.noDevicesPanel.setVisibility(8);
                this.activity.noNetworkPanel.setVisibility(8);
                // DialogUpdateRunnable 22 runs 10 s later on a Handler bound to the current thread's Looper.
                new Handler().postDelayed(new DialogUpdateRunnable(this, 22), 10000);
            } else {
                // progressView ends up hidden in alternativeMode and visible otherwise.
                this.activity.deviceIcon.setVisibility(0);
                if (this.activity.alternativeEnabled) {
                    this.activity.deviceIcon.setVisibility(8);
                } else {
                    this.activity.deviceIcon.setVisibility(0);
                }
                if (this.activity.casting) {
                    this.activity.disconnectedLayout.setVisibility(8);
                    this.activity.connectedLayout.setVisibility(8);
                    this.activity.castingLayout.setVisibility(0);
                    this.activity.castingPanel.setVisibility(0);
                } else if (this.activity.castingPanel.getVisibility() != 0 || this.activity.castingLayout.getVisibility() != 8) {
                    this.activity.disconnectedLayout.setVisibility(8);
                    this.activity.connectedLayout.setVisibility(0);
                    this.activity.castingLayout.setVisibility(8);
                    this.activity.castingPanel.setVisibility(8);
                }
            }
        } else if (!MainActivityBase.isInBackground) {
            this.activity.disconnectedLayout.setVisibility(0);
            this.activity.connectedLayout.setVisibility(8);
            this.activity.castingLayout.setVisibility(8);
            this.activity.castingPanel.setVisibility(8);
            this.activity.searchingPanel.setVisibility(8);
            this.activity.devicesFoundPanel.setVisibility(8);
            this.activity.noDevicesPanel.setVisibility(8);
            this.activity.noNetworkPanel.setVisibility(0);
            this.activity.deviceIcon.setVisibility(8);
            Snackbar snackbar = Snackbar.make(this.activity.rootView, this.activity.getResources().getString(R.string.no_network_snackbar_msg), Snackbar.LENGTH_LONG);
            snackbar.show();
            snackbar.setDuration(10000);
            snackbar.addCallback(new PersistentSnackbarCallback());
            View view = snackbar.getView();
            view.setBackgroundColor(this.activity.getResources().getColor(R.color.colorAccentDark));
            Helpers.styleAndShow((TextView) view.findViewById(R.id.snackbar_text), -1, 6, snackbar);
        }
    }
}
