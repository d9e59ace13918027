package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * Runs fetchDeviceIcon for the device on both success and error, so the icon refresh does not depend
 * on the command's outcome.
 */
public final class RefreshDeviceListener implements ResponseListener {
    public final MainActivity activity;
    public final ConnectableDevice device;

    public RefreshDeviceListener(MainActivity mainActivity, ConnectableDevice connectableDevice) {
        this.activity = mainActivity;
        this.device = connectableDevice;
    }

    @Override // com.connectsdk.service.capability.listeners.ErrorListener
    public final void onError(ServiceCommandError serviceCommandError) {
        MainActivityBase.fetchDeviceIcon(this.activity, this.device);
    }

    @Override // com.connectsdk.service.capability.listeners.SuccessListener
    public final void onSuccess(Object obj) {
        MainActivityBase.fetchDeviceIcon(this.activity, this.device);
    }
}
