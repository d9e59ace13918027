// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// The result of a successful channel launch; closeApp takes it back.
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;

public class LaunchSession {
    private final String appId;
    private final DeviceService service;

    public LaunchSession(String appId, DeviceService service) {
        this.appId = appId;
        this.service = service;
    }

    public String getAppId() {
        return appId;
    }

    public DeviceService getService() {
        return service;
    }
}
