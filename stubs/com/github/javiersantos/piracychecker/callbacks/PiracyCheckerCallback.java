// Stand-in for the PiracyChecker library (com.github.javiersantos): not the real library.
// Told the outcome of PiracyChecker.start(); in this stand-in always doNotAllow.
package com.github.javiersantos.piracychecker.callbacks;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

public abstract class PiracyCheckerCallback {
    public abstract void allow();

    /** {@code app} is the pirate app found, or null (this stand-in never looks for one). */
    public abstract void doNotAllow(PiracyCheckerError error, PirateApp app);
}
