// Stand-in for the PiracyChecker library (com.github.javiersantos): not the real library.
// An allowed installer, as package names. The stand-in knows only the Play Store's package names
// and gives them to both ids.
package com.github.javiersantos.piracychecker.enums;

import java.util.Arrays;
import java.util.List;

public enum InstallerID {
    GOOGLE_PLAY("com.android.vending", "com.google.android.feedback"),
    GOOGLE_REV("com.android.vending", "com.google.android.feedback");

    private final List<String> packageNames;

    InstallerID(String... packageNames) {
        this.packageNames = Arrays.asList(packageNames);
    }

    public List<String> toIDs() {
        return packageNames;
    }
}
