package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import de.zallarex.screen.mirroring.app.roku.util.MirroringService;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import roku.standin.RokuDeviceStandIn;

/**
 * Mirroring to a Roku: start (consent, service, capture), frames to the Roku stand-in, stop, denied
 * consent. The device's screen capture is the test-side ScreenCaptureDevice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureDevice.class)
public class MirroringTest {
    private RokuDeviceStandIn roku;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        roku = new RokuDeviceStandIn(0, 8060);
        roku.installApp("274144");
        roku.frameIntervalMs = 50;
        roku.start();
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(network).setActiveNetworkInfo(wifi);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Connected to the stand-in by typing its address.
        activity.connectFromUri(RokuDeviceStandIn.LOOPBACK, null);
    }

    @After
    public void tearDown() {
        if (activity.httpServer != null) activity.httpServer.stop();
        roku.stop();
        MainActivityBase.mediaProjection = null;
        MainActivityBase.isProjectionActive = false;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The start button: server, receiver channel launched, then the consent request (code 100). */
    private Intent startAndAskConsent() {
        activity.findViewById(R.id.panel1Layout).performClick();
        idle(1000);
        System.out.println("DBG server=" + activity.httpServer + " port=" + activity.port + " connecting=" + activity.connecting + " dev=" + activity.connectedDevice + " log=" + roku.getLog());
        dump(activity.getWindow().getDecorView());
        ShadowActivity.IntentForResult request;
        do request = shadowOf(activity).getNextStartedActivityForResult(); while (request.requestCode == 31);
        assertEquals(100, request.requestCode);
        return request.intent;
    }

    private MirroringService grantConsent(Intent consent) {
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, ScreenCaptureDevice.consentGranted());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MirroringService.class.getName(), start.getComponent().getClassName());
        MirroringService service = Robolectric.buildService(MirroringService.class, start).create().startCommand(0, 1).get();
        idle(2200);
        return service;
    }

    @Test
    public void startMirroringSendsJpegFramesOfTheScreenToTheRoku() throws Exception {
        MirroringService service = grantConsent(startAndAskConsent());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(MainActivityBase.isProjectionActive);
        assertTrue(activity.casting);
        assertEquals(activity.screenWidth, activity.imageReader.getWidth());
        assertTrue(activity.imageReader.getHeight() > 0);
        byte[] captured = null;
        for (int i = 0; i < 100 && (captured == null || roku.getLastFrameSize() != captured.length); i++) {
            ScreenCaptureDevice.renderFrame(activity);
            Thread.sleep(60);
            idle(10);
            byte[] jpeg = activity.cachedJpeg;
            if (jpeg != null && isJpeg(jpeg, 1280, 720)) captured = jpeg;
        }
        assertNotNull("no frame encoded", captured);
        assertEquals(captured.length, roku.getLastFrameSize());
        assertEquals("image/jpeg", roku.getLastFrameContentType());
        assertTrue(roku.getFramesReceived() > 1);
    }

    static void dump(View v) { if (v instanceof TextView && v.isShown()) System.out.println("DBG text: " + ((TextView) v).getText()); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i)); }

    private static boolean isJpeg(byte[] data, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        return "image/jpeg".equals(bounds.outMimeType) && bounds.outWidth == width && bounds.outHeight == height;
    }
}
