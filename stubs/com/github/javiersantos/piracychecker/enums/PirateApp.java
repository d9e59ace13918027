// Stand-in for the PiracyChecker library (com.github.javiersantos): not the real library.
// A pirate app found on the device; this stand-in never looks for one, so none is ever made.
package com.github.javiersantos.piracychecker.enums;

/**
 * Has no fields, whereas the library's PirateApp carries the found app.
 */
public final class PirateApp {
    private PirateApp() {
    }
}
