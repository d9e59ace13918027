// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// Base of a device's services (here only RokuService).
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public abstract class DeviceService {
    /**
     * Only NONE exists; Connect SDK's PairingType also has FIRST_SCREEN, PIN_CODE and MIXED.
     */
    public enum PairingType {
        NONE
    }

    protected final ServiceDescription serviceDescription;
    protected final ServiceConfig serviceConfig;

    protected DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        this.serviceDescription = serviceDescription;
        this.serviceConfig = serviceConfig;
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    /** The name ConnectableDevice.getServiceByName matches, e.g. "Roku". */
    public abstract String getServiceName();
}
