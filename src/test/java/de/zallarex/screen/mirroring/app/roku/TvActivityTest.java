/*
 * Tests TvActivity's WebView through Robolectric's shadow, which records the last URL loaded and
 * the WebViewClient that was set. The first test checks the page loaded on setup; the second tells
 * the client that a page finished and that a sub-resource failed, then checks nothing changed.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    @Test
    public void opensAndLoadsThePlayerPage() {
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // setup alone loads the player page; no client callback is needed for it.
        assertEquals("http://screencast.example", Shadows.shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aResourceThatFailsLeavesTheShownPlayerPage() {
        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();
        // Finishing the page first makes it the page on show before the error arrives.
        client.onPageFinished(webView, "http://screencast.example");
        String shown = Shadows.shadowOf(webView).getLastLoadedUrl();
        // isForMainFrame is false, so this is a failed resource within the page; headers are null
        // and are not read for that.
        client.onReceivedError(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("http://screencast.example/logo.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // The WebView stays visible and no other URL is loaded: the failure leaves the shown page
        // as it was.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(shown, Shadows.shadowOf(webView).getLastLoadedUrl());
    }
}
