/*
 * Tests TvActivity's SSL-error dialog by calling its WebViewClient directly, with a handler that
 * records which answer the dialog gives. sslError builds an SslError for a fixed certificate and
 * URL, hands it to onReceivedSslError and returns the newest dialog once its title has been
 * checked.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** TvActivity's SSL-error dialog. */
@RunWith(RobolectricTestRunner.class)
public class SslDialogTest {
    /**
     * Records the answer and calls neither super method, so no WebView needs the decision.
     */
    private static final class RecordingSslErrorHandler extends SslErrorHandler {
        boolean proceeded, cancelled;

        @Override
        public void proceed() {
            proceeded = true;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private static AlertDialog sslError(TvActivity activity, RecordingSslErrorHandler handler, int error) {
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The certificate is valid from the epoch to 1000 ms later; that end date is what the
        // expired message shows.
        SslCertificate certificate = new SslCertificate("tv.example", "ca.example", new Date(0), new Date(1000));
        client.onReceivedSslError(webView, handler, new SslError(error, certificate, "https://tv.example/"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sslErrorTitle), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void sslErrorDialogProceedsOrCancels() {
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        RecordingSslErrorHandler proceed = new RecordingSslErrorHandler();
        AlertDialog dialog = sslError(activity, proceed, SslError.SSL_UNTRUSTED);
        // Only a prefix is compared, so the activity may add more after the formatted untrusted
        // text.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(
                String.format(activity.getString(R.string.sslUntrustedMessage), "https://tv.example/")));
        // Not cancelable: back or a touch outside cannot dismiss it without an answer.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button proceeds and does nothing else.
        assertTrue(proceed.proceeded && !proceed.cancelled);

        RecordingSslErrorHandler cancel = new RecordingSslErrorHandler();
        dialog = sslError(activity, cancel, SslError.SSL_EXPIRED);
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(String.format(
                activity.getString(R.string.sslExpiredMessage), "https://tv.example/", new Date(1000).toString())));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button cancels and does nothing else.
        assertTrue(cancel.cancelled && !cancel.proceeded);
    }
}
