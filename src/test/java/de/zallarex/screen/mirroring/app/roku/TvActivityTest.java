package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;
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
        assertEquals("http://screencast.example", Shadows.shadowOf(webView).getLastLoadedUrl());
    }
}
