// Stand-in for the Play licensing library (com.github.javiersantos.licensing): not the real library.
// Asks the licence server whether this app is licensed. No server is reached: the stand-in's server
// always answers NOT_LICENSED, the policy records it, and the callback is told dontAllow on the main
// looper. The public key is only held; no key is made or used.
package com.github.javiersantos.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LibraryChecker {
    private static final String TAG = "LibraryChecker";

    private final Context context;
    private final ServerManagedPolicy policy;
    private final String encodedPublicKey;

    public LibraryChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    /**
     * Answers at once without binding to the Play licensing service, whereas the library's checker
     * binds to it and gets the server's answer asynchronously.
     */
    public void checkAccess(final LibraryCheckerCallback callback) {
        Log.i(TAG, "Stand-in licence server: not licensed");
        policy.processServerResponse(ServerManagedPolicy.NOT_LICENSED);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
            }
        });
    }
}
