/*
 * Bridges device connection callbacks to MainActivity state and UI. A ready device is stored as
 * connectedDevice. If it has the RokuService capability, the receiver app is launched and a UI
 * refresh is posted to the UI thread. A failed connection clears the receiver fields and drops the
 * stored device. A disconnect only refreshes the status panels and the options menu.
 */
package app.mirror.ui;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import java.util.List;

/**
 * Handles connection events of the selected device: ready, disconnected and failed.
 */
public final class DeviceConnectionListener implements ConnectableDeviceListener {
    public final MainActivity activity;

    public DeviceConnectionListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Capability updates and pairing requests are ignored.
     */
    @Override
    public final void onCapabilityUpdated(ConnectableDevice connectableDevice, List list, List list2) {
    }

    @Override
    public final void onConnectionFailed(ConnectableDevice connectableDevice, ServiceCommandError serviceCommandError) {
        MainActivity mainActivity = this.activity;
        mainActivity.receiverIp = "";
        mainActivity.receiverName = "Unknown";
        mainActivity.deviceName = "Unknown";
        ConnectableDevice connectableDevice2 = mainActivity.connectedDevice;
        if (connectableDevice2 != null) {
            // The listener is detached before disconnect and the field nulled, the same teardown
            // the app-launch error path uses. With no device stored this is skipped.
            connectableDevice2.removeListener(mainActivity.deviceListener);
            mainActivity.connectedDevice.disconnect();
            mainActivity.connectedDevice = null;
        }
        mainActivity.updateStatusPanels();
        mainActivity.getDelegate().invalidateOptionsMenu();
    }

    @Override
    public final void onDeviceDisconnected(ConnectableDevice connectableDevice, Error error) {
        MainActivity mainActivity = this.activity;
        mainActivity.updateStatusPanels();
        mainActivity.getDelegate().invalidateOptionsMenu();
    }

    @Override
    public final void onDeviceReady(ConnectableDevice connectableDevice) {
        MainActivity mainActivity = this.activity;
        // connectedDevice is assigned before the check, so a device without the capability stays
        // stored after reportError.
        mainActivity.connectedDevice = connectableDevice;
        ConnectableDevice connectableDevice2 = mainActivity.connectedDevice;
        if (connectableDevice2 == null || connectableDevice2.getCapability(RokuService.class) == null) {
            mainActivity.reportError("onDeviceReady - mDevice is null", null);
            return;
        }
        // launchReceiverApp is called directly from the callback, while the view changes are
        // handed to runOnUiThread.
        mainActivity.launchReceiverApp();
        mainActivity.runOnUiThread(new UpdateDeviceUiRunnable(this));
    }

    @Override
    public final void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType) {
    }

}
