// Stand-in for the Play licensing library (com.github.javiersantos.licensing): not the real library.
// The licence policy: records the licence server's last answer. The stand-in never allows access.
package com.github.javiersantos.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    /** The only answer of the stand-in licence server. */
    public static final int NOT_LICENSED = 0x0231;

    private final Context context;
    private final AESObfuscator obfuscator;
    private int lastResponse = NOT_LICENSED;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }

    public void processServerResponse(int response) {
        lastResponse = response;
    }
}
