/*
 * Click handler for the certificate-error prompt that tells the WebView's SslErrorHandler to go on
 * loading. Only the handler is used; the owner reference is stored with it.
 */
package de.zallarex.screen.mirroring.app.ssl;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * Positive button of the SSL-error dialog: the page is loaded in spite of the certificate error.
 */
public final class SslProceedListener implements DialogInterface.OnClickListener {
    private final Object owner;
    private final SslErrorHandler handler;

    public SslProceedListener(Object owner, SslErrorHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so whichever button carries this listener lets the load
        // continue.
        handler.proceed();
    }
}
