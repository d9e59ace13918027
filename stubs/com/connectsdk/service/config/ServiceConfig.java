// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// Per-service settings; here only the service's UUID taken from its description.
package com.connectsdk.service.config;

public class ServiceConfig {
    private final String serviceUUID;

    public ServiceConfig(ServiceDescription description) {
        this.serviceUUID = description != null ? description.getUUID() : null;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }
}
