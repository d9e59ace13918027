// Stand-in for the PiracyChecker library (com.github.javiersantos): not the real library.
// The salt for the licence obfuscator: 20 bytes, kept in the default preferences under
// "salty-salt" (decimal bytes separated by spaces) and made at random the first time.
package com.github.javiersantos.piracychecker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.SecureRandom;

public final class SaltUtils {
    private static final String KEY = "salty-salt";
    private static byte[] salt;

    private SaltUtils() {
    }

    public static synchronized byte[] getSalt(Context context) {
        if (salt != null) {
            return salt;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String stored = preferences.getString(KEY, null);
        if (stored != null) {
            try {
                String[] parts = stored.trim().split(" ");
                byte[] bytes = new byte[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    bytes[i] = Byte.parseByte(parts[i]);
                }
                salt = bytes;
                return salt;
            } catch (NumberFormatException ignored) {
                // made anew below
            }
        }
        byte[] bytes = new byte[20];
        new SecureRandom().nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                text.append(' ');
            }
            text.append(bytes[i]);
        }
        preferences.edit().putString(KEY, text.toString()).apply();
        salt = bytes;
        return salt;
    }
}
