/*
 * Forwards device discovery events to MainActivity. Additions and removals both post a device-list
 * refresh to the UI thread and update the status panels. A failed discovery only refreshes the
 * options menu, and updates are ignored. An addition can also record the first device's IP address
 * and start a background task once.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.text.TextUtils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

import app.core.AppStatus;
import de.zallarex.screen.mirroring.app.roku.MainActivity;

public final class DiscoveryEventListener implements DiscoveryManagerListener {
    public final MainActivity activity;

    public DiscoveryEventListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDeviceAdded(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
        // The returned instance is discarded. The call is made before the static isArcDevice
        // check.
        AppStatus.getInstance( MainActivityBase.appContext);
        // Only the first device seen while firstDeviceIp is empty sets it and starts the thread.
        // Later devices change neither.
        if (AppStatus.isArcDevice() && TextUtils.isEmpty(this.activity.firstDeviceIp) && connectableDevice != null) {
            MainActivity mainActivity = this.activity;
            mainActivity.firstDeviceIp = connectableDevice.getIpAddress();
            // firstDeviceIp is set before start(), so the new thread is guaranteed to see the
            // stored address.
            new Thread(new DialogUpdateRunnable(this, 23)).start();
        }
        // Both add and remove refresh the list on the UI thread. updateStatusPanels is called
        // directly from the callback.
        this.activity.runOnUiThread(new UiRunnable(this.activity, 7));
        this.activity.updateStatusPanels();
    }

    @Override
    public final void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
        this.activity.runOnUiThread(new UiRunnable(this.activity, 7));
        this.activity.updateStatusPanels();
    }

    @Override
    public final void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
    }

    @Override
    public final void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError serviceCommandError) {
        this.activity.getDelegate().invalidateOptionsMenu();
    }

}
