// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// Launching and closing a channel on the device.
package com.connectsdk.service.capability;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

public interface Launcher {
    /** The app's listeners take the result as an Object; it is always a LaunchSession. */
    interface AppLaunchListener extends ResponseListener<Object> {
    }

    /** params: a JSONObject or Map whose entries become the query parameters of the launch. */
    void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener);

    void closeApp(LaunchSession launchSession, ResponseListener<Object> listener);
}
