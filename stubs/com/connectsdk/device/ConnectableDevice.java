// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// A found (or typed-in) device: its address, names and services. connect() checks that the
// device answers ECP (/query/device-info) and then reports it ready.
package com.connectsdk.device;

import com.connectsdk.core.Dispatch;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    private volatile String ipAddress;
    private volatile String lastKnownIPAddress;
    private volatile String friendlyName;
    private volatile String modelName;
    private volatile String modelNumber;
    private volatile boolean connected;
    private final List<DeviceService> services = new CopyOnWriteArrayList<>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();

    public ConnectableDevice() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getLastKnownIPAddress() {
        return lastKnownIPAddress;
    }

    public void setLastKnownIPAddress(String lastKnownIPAddress) {
        this.lastKnownIPAddress = lastKnownIPAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void addService(DeviceService service) {
        services.add(service);
    }

    /** The service whose name matches ("Roku"), or null. */
    public DeviceService getServiceByName(String name) {
        for (DeviceService service : services) {
            if (service.getServiceName().equals(name)) {
                return service;
            }
        }
        return null;
    }

    /** The first service of the given type, or null. */
    public <T> T getCapability(Class<T> type) {
        for (DeviceService service : services) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    /** Asks the device for /query/device-info; an answer makes it ready, none a failed connection. */
    public void connect() {
        RokuService roku = getCapability(RokuService.class);
        if (roku == null) {
            ServiceCommandError error = new ServiceCommandError(0, "failed to connect: no Roku service");
            Dispatch.main(() -> {
                for (ConnectableDeviceListener l : listeners) {
                    l.onConnectionFailed(this, error);
                }
            });
            return;
        }
        Dispatch.background(() -> {
            try {
                roku.queryDeviceInfo();
                connected = true;
                Dispatch.main(() -> {
                    for (ConnectableDeviceListener l : listeners) {
                        l.onDeviceReady(this);
                    }
                });
            } catch (ServiceCommandError error) {
                connected = false;
                Dispatch.main(() -> {
                    for (ConnectableDeviceListener l : listeners) {
                        l.onConnectionFailed(this, error);
                    }
                });
            }
        });
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        Dispatch.main(() -> {
            for (ConnectableDeviceListener l : listeners) {
                l.onDeviceDisconnected(this, null);
            }
        });
    }
}
