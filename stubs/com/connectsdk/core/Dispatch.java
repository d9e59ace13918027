// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// Helper of the replacement: network work runs on background threads, callbacks on the main thread.
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Dispatch {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "connectsdk-worker");
        t.setDaemon(true);
        return t;
    });

    private Dispatch() {
    }

    /** Runs blocking network work off the calling thread. */
    public static void background(Runnable r) {
        BACKGROUND.execute(r);
    }

    /** Delivers a callback on the main looper (the app's callbacks touch views). */
    public static void main(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }
}
