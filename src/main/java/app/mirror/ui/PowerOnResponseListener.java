/*
 * Funnels both outcomes of the power-on command into one private connect step, so the connection
 * attempt does not depend on the device's reply.
 */
package app.mirror.ui;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * Reply to the power-on key sent when a Roku device is picked from the list
 * (DeviceListItemClickListener): whether the device answers or not (it may be on already), the
 * connection to it is started with the activity's device listener.
 */
public final class PowerOnResponseListener implements ResponseListener<Object> {
    /**
     * deviceListener is read from it when the reply arrives, not when this listener is built.
     */
    public final MainActivity activity;
    public final ConnectableDevice device;

    public PowerOnResponseListener(MainActivity activity, ConnectableDevice device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public final void onSuccess(Object result) {
        connect();
    }

    @Override
    public final void onError(ServiceCommandError error) {
        connect();
    }

    /**
     * The listener is added before connect, so the activity's deviceListener is in place for
     * whatever the connection reports.
     */
    private void connect() {
        this.device.addListener(this.activity.deviceListener);
        this.device.connect();
    }
}
