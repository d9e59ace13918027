/*
 * Click handler for the certificate-error prompt that tells the WebView's SslErrorHandler to
 * cancel. Only the handler is used; the owner reference is stored with it.
 */
package de.zallarex.screen.mirroring.app.ssl;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * Negative button of the SSL-error dialog: loading the page is cancelled.
 */
public final class SslCancelListener implements DialogInterface.OnClickListener {
    private final Object owner;
    private final SslErrorHandler handler;

    public SslCancelListener(Object owner, SslErrorHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any dialog button wired to this listener cancels the
        // load.
        handler.cancel();
    }
}
