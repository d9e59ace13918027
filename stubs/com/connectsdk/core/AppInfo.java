// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// The id of a Roku channel to launch.
package com.connectsdk.core;

public class AppInfo {
    private String id;

    public AppInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
