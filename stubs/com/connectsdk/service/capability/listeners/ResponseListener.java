// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// Result callback of a device command, called on the main thread.
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T result);

    void onError(ServiceCommandError error);
}
