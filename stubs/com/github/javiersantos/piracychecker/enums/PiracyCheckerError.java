// Stand-in for the PiracyChecker library (com.github.javiersantos): not the real library.
// Why a check refused; toString() gives the text.
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError {
    NOT_LICENSED("The licence server did not confirm a licence for this app."),
    SIGNATURE_NOT_VALID("The app's signing certificate is not an expected one."),
    INVALID_INSTALLER_ID("The app was not installed by an allowed installer.");

    private final String text;

    PiracyCheckerError(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
