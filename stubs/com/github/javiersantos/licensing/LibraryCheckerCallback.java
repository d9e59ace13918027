// Stand-in for the Play licensing library (com.github.javiersantos.licensing): not the real library.
// Told the outcome of LibraryChecker.checkAccess: in this stand-in always dontAllow.
package com.github.javiersantos.licensing;

/**
 * Has only dontAllow, whereas the library's callback also has allow and applicationError.
 */
public interface LibraryCheckerCallback {
    void dontAllow(int reason);
}
