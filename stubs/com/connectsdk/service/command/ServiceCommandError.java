// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// A failed device command: the HTTP status (0 when the device was not reached) and a message.
package com.connectsdk.service.command;

/**
 * A checked Exception here, whereas Connect SDK's class extends Error.
 */
public class ServiceCommandError extends Exception {
    private final int code;

    public ServiceCommandError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
