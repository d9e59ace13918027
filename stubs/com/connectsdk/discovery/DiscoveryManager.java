// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// Runs SSDP discovery of Roku devices (see SSDPDiscoveryProvider for the search-target setting),
// reads each found device's names from /query/device-info and keeps the devices found.
// Listeners are called on the main thread.
package com.connectsdk.discovery;

import android.content.Context;
import android.util.Log;

import com.connectsdk.core.Dispatch;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager implements SSDPDiscoveryProvider.Listener {
    private static final String TAG = "DiscoveryManager";
    private static DiscoveryManager instance;

    private final Context context;
    private final SSDPDiscoveryProvider ssdpProvider = new SSDPDiscoveryProvider(this);
    private final List<SSDPDiscoveryProvider> providers = Collections.singletonList(ssdpProvider);
    private final Map<String, ConnectableDevice> devices = new ConcurrentHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();

    private DiscoveryManager(Context context) {
        this.context = context;
    }

    /** settings: unused (the app passes null); the search target is SSDPDiscoveryProvider's setting. */
    public static synchronized void init(Context context, Object settings) {
        if (instance == null) {
            instance = new DiscoveryManager(context);
        }
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            // Throws IllegalStateException where Connect SDK throws java.lang.Error, so a catch of
            // Exception catches this one but not the library's.
            throw new IllegalStateException("DiscoveryManager.init() was not called");
        }
        return instance;
    }

    /** Stops discovery and drops the instance; init() makes a new one. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.stop();
            instance.listeners.clear();
            instance = null;
        }
    }

    public Context getContext() {
        return context;
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        ssdpProvider.start();
    }

    public void stop() {
        ssdpProvider.stop();
    }

    public List<SSDPDiscoveryProvider> getDiscoveryProviders() {
        return providers;
    }

    /** Every device found, by its service key. */
    public Map<String, ConnectableDevice> getAllDevices() {
        return devices;
    }

    /** The devices the app can use: those with a RokuService (here every device found). */
    public Map<String, ConnectableDevice> getCompatibleDevices() {
        Map<String, ConnectableDevice> compatible = new ConcurrentHashMap<>();
        for (Map.Entry<String, ConnectableDevice> e : devices.entrySet()) {
            if (e.getValue().getCapability(RokuService.class) != null) {
                compatible.put(e.getKey(), e.getValue());
            }
        }
        return compatible;
    }

    @Override
    public void onServiceAdded(SSDPDiscoveryProvider provider, ServiceDescription description) {
        Dispatch.background(() -> {
            RokuService service = new RokuService(description, new ServiceConfig(description));
            Map<String, String> info;
            try {
                info = service.queryDeviceInfo();
            } catch (ServiceCommandError e) {
                // Tried again when the device next answers the search.
                Log.w(TAG, "no device-info from " + service.getBaseUrl() + ": " + e.getMessage());
                provider.foundServices.remove(description.getUUID());
                return;
            }
            String friendly = first(info.get("friendly-device-name"), info.get("user-device-name"),
                    info.get("model-name"), description.getIpAddress());
            description.setFriendlyName(friendly);
            description.setModelName(info.get("model-name"));
            description.setModelNumber(info.get("model-number"));
            description.setManufacturer(info.get("vendor-name"));

            ConnectableDevice device = new ConnectableDevice();
            device.setIpAddress(description.getIpAddress());
            device.setLastKnownIPAddress(description.getIpAddress());
            device.setFriendlyName(friendly);
            device.setModelName(info.get("model-name"));
            device.setModelNumber(info.get("model-number"));
            device.addService(service);
            if (provider.foundServices.get(description.getUUID()) != description) {
                return; // lost or stopped meanwhile
            }
            // Devices are keyed by the service key (USN, or LOCATION when there is none), while
            // Connect SDK's DiscoveryManager keys devices by IP address, so two keys at one
            // address give two entries here.
            devices.put(description.getUUID(), device);
            Dispatch.main(() -> {
                for (DiscoveryManagerListener l : listeners) {
                    l.onDeviceAdded(this, device);
                }
            });
        });
    }

    @Override
    public void onServiceRemoved(SSDPDiscoveryProvider provider, ServiceDescription description) {
        ConnectableDevice device = devices.remove(description.getUUID());
        if (device != null) {
            Dispatch.main(() -> {
                for (DiscoveryManagerListener l : listeners) {
                    l.onDeviceRemoved(this, device);
                }
            });
        }
    }

    @Override
    public void onServiceDiscoveryFailed(SSDPDiscoveryProvider provider, ServiceCommandError error) {
        Dispatch.main(() -> {
            for (DiscoveryManagerListener l : listeners) {
                l.onDiscoveryFailed(this, error);
            }
        });
    }

    private static String first(String... values) {
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v.trim();
            }
        }
        return null;
    }
}
