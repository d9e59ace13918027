/*
 * Advertises the local device manager service over multicast DNS through a JmDNS instance and
 * browses for peers of the same service type, passing found services to a JmdnsServiceListener.
 * Most public calls queue a Runnable on a TaskExecutor initialized with one thread, so starting,
 * stopping, searching and (un)registering run one after another in submission order; start and
 * stop go through clearQueueAndExecute instead of execute. Those tasks share jmdns, isStarted,
 * lastPerformedSearch and the last-registered device and snapshot hash. start must be called
 * first, because it supplies the description provider, discovery store and registrar that later
 * tasks dereference.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.android.explorers.util.NetworkUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.jmdns.JmDNS;
import com.amazon.whisperlink.jmdns.ServiceInfo;
import com.amazon.whisperlink.jmdns.ServiceListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JmdnsManager {
    private static final String TAG = "JmdnsManager";
    private static final int JMDNS_EXECUTOR_NUM_OF_THREADS = 1;
    private static final String JMDNS_EXECUTOR_NAME = "JmdnsExecutor";
    /**
     * Static, so every instance shares one counter; it starts at a random value, is embedded in
     * the advertised service name and is advanced only when registerService is asked to increase
     * the version.
     */
    private static int sequenceNumber = AndroidMdnsUtil.createRandomSequence();
    /**
     * Base type used both for registering the local service and for the plain (no account hint)
     * browse.
     */
    private static final String WP_SERVICE_TYPE = "_amzn-wplay._tcp.local.";
    private static final String LOCAL_TYPE = ".local.";

    private final Context context;
    private final Explorer explorer;
    private JmDNS jmdns;
    private JmdnsServiceListener serviceListener;
    private volatile boolean isStarted;
    private DescriptionProvider descriptionProvider;
    private DiscoveryStore discoveryStore;
    private TaskExecutor jmdnsExecutor;
    private Registrar.Iface registrar;
    /**
     * Device and snapshot hash of the last successful registration; createOrResetService compares
     * against them to decide whether the sequence number must advance.
     */
    private Device lastUpdatedDevice;
    private String lastUpdatedSnapshot;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Service type of the currently attached browse listener, or null when none is attached;
     * removeSearchListener needs this exact string to detach it.
     */
    private volatile String lastPerformedSearch;

    public JmdnsManager(Context context, Explorer explorer) {
        this.context = context;
        this.explorer = explorer;
        jmdnsExecutor = new TaskExecutor("JmdnsManager" + JMDNS_EXECUTOR_NAME);
        jmdnsExecutor.initialize(JMDNS_EXECUTOR_NUM_OF_THREADS);
    }

    /**
     * Fields are assigned on the caller's thread before the start task is queued, so the task and
     * later tasks see the provider and registrar.
     */
    public void start(DescriptionProvider descriptionProvider, Registrar.Iface registrar,
                      boolean queryUsingAccountHint) {
        this.descriptionProvider = descriptionProvider;
        this.discoveryStore = descriptionProvider.getDiscoveryStore();
        this.registrar = registrar;
        startJmdns(queryUsingAccountHint);
    }

    public void stop() {
        stopJmdns();
    }

    private void acquireMulticastLock() {
        // An already held lock is kept; otherwise a new lock object is created each time rather
        // than reusing an old released one.
        if (multicastLock != null && multicastLock.isHeld()) {
            return;
        }

        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        multicastLock = wm.createMulticastLock("WP JMDNS Explorer");

        multicastLock.acquire();
        Log.debug(TAG, "Multicast Lock acquired");
    }

    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            // Nulling the reference makes the next acquireMulticastLock create a fresh lock.
            multicastLock = null;
            Log.debug(TAG, "Multicast Lock released");
        }
    }

    private void startJmdns(final boolean queryUsingAccountHint) {
        jmdnsExecutor.clearQueueAndExecute(new Runnable() {
            @Override
            public void run() {
                if (isStarted) {
                    Log.info(TAG, "Ignoring start, already started.");
                    return;
                }

                // Returns without setting isStarted, so a later start call can try again once a
                // network is up.
                if (!NetworkUtil.isWifiOrEthernetConnected(context)) {
                    Log.info(TAG, "Ignoring start, network is not connected.");
                    return;
                }

                Log.info(TAG, "Starting JMDNS");
                try {
                    // Multicast lock required to start JMDNS
                    acquireMulticastLock();
                    // JMDNS binds to this interface.
                    jmdns = JmDNS.create(InetAddress.getByName(DeviceUtil.getLocalWlanOrEthernetIPAddress()));
                    // Set before doSearch and createOrResetService because both return early while
                    // isStarted is false.
                    isStarted = true;

                    // do the current search
                    doSearch(queryUsingAccountHint);

                    // add the service to respond to probes
                    createOrResetService(WhisperLinkUtil.getDeviceManagerServiceDescription());
                } catch (IOException e) {
                    Log.error(TAG, "Failed to initialize JMDNS", e);
                    // If we fail to start, release multicastLock and allow others to use it.
                    releaseMulticastLock();

                    Log.metric(null, "JMDNS_START_FAILURE", Log.LogHandler.Metrics.COUNTER,
                            1.0);
                }
            }
        });
    }

    private void stopJmdns() {
        jmdnsExecutor.clearQueueAndExecute(new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    Log.info(TAG, "Ignoring stop, already stopped.");
                    return;
                }

                // unregister the service or remain discoverable by other devices
                unregisterService();
                try {
                    Log.info(TAG, "Stopping JMDNS");
                    jmdns.close();
                } catch (IOException e) {
                    Log.error(TAG, "Failed to close JMDNS", e);
                    Log.metric(null, "JMDNS_STOP_FAILURE", Log.LogHandler.Metrics.COUNTER, 1.0);
                }
                finally {
                    releaseMulticastLock();
                }
                // Cleared even when close failed, so a later start creates a new JmDNS instance
                // instead of being ignored.
                isStarted = false;
                DiscoveryUtil.disableDiscoveredDevices(explorer, descriptionProvider, registrar);
            }
        });
    }

    /**
     * Synchronized lazy creation guarantees one listener instance; removeServiceListener only
     * detaches the same instance that addServiceListener attached.
     */
    private synchronized ServiceListener getServiceListener() {
        if (serviceListener == null) {
            serviceListener = new JmdnsServiceListener(explorer, this, descriptionProvider);
        }
        return serviceListener;
    }

    public void search(final boolean queryUsingAccountHint) {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doSearch(queryUsingAccountHint);
            }
        });
    }

    /**
     * Runs on the executor thread; the previous listener is always removed first, so at most one
     * browse is active.
     */
    private void doSearch(boolean queryUsingAccountHint) {
        // only search if we are running
        if (!isStarted || jmdns == null) {
            return;
        }

        try {
            removeSearchListener();
            String serviceType = queryUsingAccountHint ? getTypeWithSubType() : WP_SERVICE_TYPE;
            // In this case the old listener has already been removed and lastPerformedSearch is
            // null, so no browse remains active.
            if (serviceType == null) {
                Log.info(TAG, "Not searching, account hint null or empty");
                return;
            }
            jmdns.addServiceListener(serviceType, getServiceListener());
            lastPerformedSearch = serviceType;
        } catch (Exception e) {
            Log.error(TAG, "failed adding service listener", e);
        }
    }

    public void resetSearch(final Device lastDevice) {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Devices are disabled and the search is repeated with the account-hint subtype
                // when the account hint changed, or when no device is registered to compare with.
                if (lastUpdatedDevice == null || !StringUtil.sameString(lastUpdatedDevice.getAccountHint(),
                        lastDevice.getAccountHint())) {
                    Log.debug(TAG, "account hint changed, disable all devices known");
                    discoveryStore.disableAllDevices(explorer);
                    doSearch(true);
                }
            }
        });
    }

    /**
     * For an account hint "abc" this yields "_abc._sub._amzn-wplay._tcp.local."; an empty or null
     * hint gives null, which doSearch treats as "do not search".
     */
    private String getTypeWithSubType() {
        String subType = AndroidMdnsUtil.getAccountHint();
        return !StringUtil.isEmpty(subType) ? "_" + subType + "._sub." + WP_SERVICE_TYPE : null;
    }

    public void addDiscoveryRecord(final Description description) {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                createOrResetService(description);
            }
        });
    }

    /**
     * Runs on the executor thread; only the device manager description is advertised, and it
     * replaces every registered service rather than adding alongside them.
     */
    private void createOrResetService(final Description description) {
        if (jmdns == null) {
            Log.warning(TAG, "Jmdns not initialized. Abort registering service");
            return;
        }

        if (!isStarted) {
            Log.warning(TAG, "Jmdns not start. Abort registering service");
            return;
        }

        Log.debug(TAG, "Creating or resetting service for Description: " + description);

        if (!WhisperLinkUtil.isDeviceManagerService(description)) {
            Log.warning(TAG, "Description not supported. Unable to create or reset " +
                    "service for Description: " + description);
            return;
        }

        try {
            jmdns.unregisterAllServices();
        } catch (Exception e) {
            Log.error(TAG, "Failed unregistering service", e);
            // Aborting here leaves the previous registration and the last-updated fields
            // untouched.
            return;
        }

        String hash = discoveryStore.getLocalSnapshotHash();
        boolean increaseVersion = true;
        Device currentDevice = WhisperLinkUtil.getLocalDevice(true);

        // If device matches last && snapshot hash hasn't changed then avoid incrementing
        // service version sequence
        if (currentDevice.equals(lastUpdatedDevice) &&
                StringUtil.sameString(lastUpdatedSnapshot, hash)) {
            increaseVersion = false;
        }
        Log.debug(TAG, "Last updated snapshot: " + lastUpdatedSnapshot +
                " Current snapshot: " + hash + " Changed: " + increaseVersion);

        registerService(currentDevice, description, hash, increaseVersion);
        // Runs even when registerService skipped the inet check or failed to register.
        discoveryStore.addSelfToHashServiceMap();
    }

    private void registerService(Device localDevice, Description description, String hash,
                                 boolean increaseVersion) {
        if (increaseVersion) {
            // Advanced before the inet route check, so a skipped registration still consumes a
            // sequence number.
            sequenceNumber = AndroidMdnsUtil.getNextSequence(sequenceNumber);
        }

        if (!localDevice.getRoutes().containsKey("inet")) {
            Log.warning(TAG, "skipping registerService as local device does not contain inet route");
            return;
        }

        int port = ((Route) localDevice.getRoutes().get("inet")).getUnsecurePort();
        String uid = localDevice.getUuid();
        String deviceServiceName = AndroidMdnsUtil.compileAvahiServiceName(description.getSid(),
                uid, hash, sequenceNumber);
        Map<String, String> attrs = AndroidMdnsUtil.compileAvahiTxtRecordPairs("tcp",
                null, localDevice, description);
        Set<Map.Entry<String, String>> entries = attrs.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // TXT entries with empty or null values are dropped from the map before it is
            // advertised.
            if (StringUtil.isEmpty(entry.getValue())) {
                iterator.remove();
            }
        }
        // Arguments follow JmDNS ServiceInfo.create: type, instance name, the account hint in the
        // subtype position, port, zero weight and zero priority, then the TXT properties.
        ServiceInfo serviceInfo = ServiceInfo.create(WP_SERVICE_TYPE,
                deviceServiceName,
                AndroidMdnsUtil.getAccountHint(),
                port,
                0, 0,
                attrs);

        try {
            jmdns.registerService(serviceInfo);
            // Recorded only on success, so after a failed registration the next attempt compares
            // against the older state and bumps the sequence again.
            lastUpdatedSnapshot = hash;
            lastUpdatedDevice = localDevice;
            Log.debug(TAG, "Successfully registered. Service Name: " + serviceInfo.getName());
        } catch (IOException e) {
            Log.error(TAG, "Failed to register service", e);
        }
    }

    public void stopSearch() {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isStarted && jmdns != null) {
                    removeSearchListener();
                }
                // Reported on every call, even when the manager is not started and nothing was
                // removed.
                descriptionProvider.searchComplete(explorer);
            }
        });
    }

    /**
     * The description check runs on the caller's thread; the actual unregistration is queued and
     * removes all services, not just this one.
     */
    public void removeDiscoveryRecord(Description description) {
        if (!WhisperLinkUtil.isDeviceManagerService(description)) {
            Log.warning(TAG, "Description not supported. Cannot remove service for Description: " +
                    description);
            return;
        }
        unregisterServiceOnExecutor();
    }

    public void resolve(String type, String name, String subType) {
        Log.info(TAG, "Requesting to resolve service " + "Service Type: " + type +
                " Service Name: " + name + " Subtype: " + subType);
        // Runs directly on the caller's thread rather than the executor, so it depends on jmdns
        // having been created by a completed start.
        jmdns.requestServiceInfo(type, name, subType);
    }

    private void unregisterServiceOnExecutor() {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                unregisterService();
            }
        });
    }

    private void unregisterService() {
        if (jmdns != null) {
            // Clearing these before unregistering makes the next createOrResetService always
            // advance the sequence number, even if unregisterAllServices then fails.
            lastUpdatedDevice = null;
            lastUpdatedSnapshot = null;
            try {
                jmdns.unregisterAllServices();
            } catch (Exception e) {
                Log.error(TAG, "failed unregistering service", e);
            }
        }
    }

    private void removeSearchListener() {
        try {
            if (lastPerformedSearch != null) {
                // The type and listener must match what addServiceListener received;
                // lastPerformedSearch is only cleared when removal does not throw.
                jmdns.removeServiceListener(lastPerformedSearch, getServiceListener());
                lastPerformedSearch = null;
            }
        } catch (Exception e) {
            Log.error(TAG, "failed removing service listener", e);
        }
    }

    /**
     * Synchronized with getServiceListener so the listener cannot be created concurrently; runs on
     * the caller's thread, not the executor.
     */
    public synchronized void clearDiscoveredCache() {
        if(serviceListener != null) {
            serviceListener.clearDiscoveredCache();
        }
        if(jmdns != null) {
            jmdns.cleanAllCache();
        }
    }
}
