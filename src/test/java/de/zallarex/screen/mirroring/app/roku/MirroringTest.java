/*
 * Drives the whole mirroring flow of MainActivity against a RokuDeviceStandIn on the loopback
 * address. setUp starts the Roku side and connects the activity to it. startAndAskConsent clicks
 * the start panel and collects the consent request, and grantConsent answers that request and runs
 * the MirroringService the activity started. Frames appear only when a test calls
 * ScreenCaptureDevice.renderFrame, so the tests loop: they render, sleep in real time for work
 * outside the main looper, and idle the looper's fake clock until the wanted state shows. tearDown
 * resets the static projection fields that MainActivityBase and ScreenCaptureDevice keep across
 * tests.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ImageReader;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.OrientationEventListener;
import de.zallarex.screen.mirroring.app.roku.util.MirroringService;
import fi.iki.elonen.NanoHTTPD;
import java.time.Duration;
import java.util.HashMap;
import com.google.android.gms.common.util.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import roku.standin.RokuDeviceStandIn;

/**
 * Mirroring to a Roku: start (consent, service, capture), frames to the Roku stand-in, stop, denied
 * consent. The device's screen capture is the test-side ScreenCaptureDevice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureDevice.class)
public class MirroringTest {
    /**
     * The Roku side the activity talks to, built fresh for every test and stopped in tearDown.
     */
    private RokuDeviceStandIn roku;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        roku = new RokuDeviceStandIn(0, 8060);
        roku.installApp("274144");
        // Set below the 60 ms that the frame loops sleep per round, so each round leaves the Roku
        // at least one interval.
        roku.frameIntervalMs = 50;
        // Started before the activity is built and connected, so connectFromUri finds a device
        // already answering at the loopback address.
        roku.start();
        // Called before the activity is built, so the activity starts already on Wi-Fi.
        MainScreen.onWifi();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a device an Activity's context is a display context (createWindowContext needs one);
        // Robolectric leaves it unmarked.
        ReflectionHelpers.setField(activity.getBaseContext(), "mContextType", 2);
        // Connected to the stand-in by typing its address.
        activity.connectFromUri(RokuDeviceStandIn.LOOPBACK, null);
    }

    @After
    public void tearDown() {
        // httpServer exists only once a test has pressed start; stopping it keeps a server from
        // outliving its test.
        if (activity.httpServer != null) activity.httpServer.stop();
        roku.stop();
        // These statics outlive both the activity and the shadow; without this reset, the next
        // test would start with a projection active or already marked stopped.
        MainActivityBase.mediaProjection = null;
        MainActivityBase.isProjectionActive = false;
        ScreenCaptureDevice.projectionStopped = false;
    }

    private void idle(long ms) {
        // Advances the main looper's fake clock by ms and runs every task posted or delayed within
        // that time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The start button: server, receiver channel launched, then the consent request (code 100). */
    private Intent startAndAskConsent() {
        activity.findViewById(R.id.panel1Layout).performClick();
        // One second lets the delayed steps of the start click run before the consent request is
        // read.
        idle(1000);
        ShadowActivity.IntentForResult request;
        // Skips requests started with code 31 ahead of the consent request and stops at the first
        // request with another code; if the queue runs empty first, request is null and the loop
        // throws.
        do request = shadowOf(activity).getNextStartedActivityForResult(); while (request.requestCode == 31);
        assertEquals(100, request.requestCode);
        return request.intent;
    }

    /**
     * Robolectric only records startService and never runs the service, so the service is built
     * here from the recorded intent; the 2200 ms idle then runs the activity's posted and delayed
     * follow-up steps.
     */
    private MirroringService grantConsent(Intent consent) {
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, ScreenCaptureDevice.consentGranted());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MirroringService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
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
        // Stops once the Roku's last frame has the same length as the newest valid JPEG the app
        // cached, or after 100 rounds, which is about six seconds of real time at 60 ms each.
        for (int i = 0; i < 100 && (captured == null || roku.getLastFrameSize() != captured.length); i++) {
            ScreenCaptureDevice.renderFrame(activity);
            Thread.sleep(60);
            idle(10);
            byte[] jpeg = activity.cachedJpeg;
            // Only a JPEG of 1280x720 counts; a cached frame of another size, or bytes that are
            // not a JPEG, leave captured as it was.
            if (jpeg != null && isJpeg(jpeg, 1280, 720)) captured = jpeg;
        }
        assertNotNull("no frame encoded", captured);
        assertEquals(captured.length, roku.getLastFrameSize());
        assertEquals("image/jpeg", roku.getLastFrameContentType());
        // More than one frame shows the Roku kept fetching, not just a single request.
        assertTrue(roku.getFramesReceived() > 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the frame's pixels
    public void turningThePhoneResizesTheCaptureToTheScreen() throws Exception {
        grantConsent(startAndAskConsent());
        assertTrue(activity.imageReader.getHeight() > activity.imageReader.getWidth());
        // The configuration turns landscape, but no sensor drives the orientation listener, so it
        // is called by hand; the 300 ms idle lets the resize run.
        RuntimeEnvironment.setQualifiers("+land");
        activity.orientationListener.onOrientationChanged(90);
        idle(300);
        assertTrue(activity.imageReader.getWidth() > activity.imageReader.getHeight());
        Point display = new Point();
        activity.virtualDisplay.getDisplay().getRealSize(display);
        // The virtual display is resized together with the reader, so its real size equals the
        // reader's width and height.
        assertEquals(new Point(activity.imageReader.getWidth(), activity.imageReader.getHeight()), display);
        assertTrue(ScreenCaptureDevice.renderFrame(activity));
        // Waits up to one second of real time (50 × 20 ms) while frameRequested stays true.
        for (int i = 0; i < 50 && activity.frameRequested; i++) Thread.sleep(20);
        // Whatever the screen's orientation, the encoded frame is 1280x720.
        assertTrue(isJpeg(activity.cachedJpeg, 1280, 720));
        // The landscape screen is narrower than 16:9, so a white screen is centred between black bars.
        activity.getWindow().getDecorView().setForeground(new ColorDrawable(Color.WHITE));
        Bitmap frame = null;
        // OR-ing 0x0f0f0f sets the low four bits of each colour channel, so JPEG noise near white
        // still matches: 0xfff4f7f2 | 0x0f0f0f gives 0xffffffff, which is Color.WHITE. The loop
        // re-renders for up to 100 rounds because frames encoded before the foreground change can
        // still be cached.
        for (int i = 0; i < 100 && (frame == null || (frame.getPixel(640, 360) | 0x0f0f0f) != Color.WHITE); i++) {
            ScreenCaptureDevice.renderFrame(activity);
            Thread.sleep(60);
            idle(10);
            frame = BitmapFactory.decodeByteArray(activity.cachedJpeg, 0, activity.cachedJpeg.length);
        }
        assertEquals(Color.WHITE, frame.getPixel(640, 360) | 0x0f0f0f);
        // AND-ing 0xfff0f0f0 keeps alpha and clears the low four bits of each channel, so a
        // near-black pixel such as 0xff030201 becomes 0xff000000, which is Color.BLACK. x = 2 and
        // x = 1277 lie in the left and right bars of the 1280-wide frame.
        assertEquals(Color.BLACK, frame.getPixel(2, 360) & 0xfff0f0f0);
        assertEquals(Color.BLACK, frame.getPixel(1277, 360) & 0xfff0f0f0);
        // Laid flat, the phone reports no orientation: the capture stays as it is.
        ImageReader reader = activity.imageReader;
        activity.orientationListener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        idle(300);
        // assertSame shows the reader was not even recreated at the same size.
        assertSame(reader, activity.imageReader);
    }

    @Test
    public void projectionGrantedOnlyAtTheLastRetryStartsTheCapture() {
        Intent late = new Intent(); // holds the projection token only from the fifth retry on
        // RESULT_OK with an empty intent: consent is given, but the data holds no projection token
        // yet.
        shadowOf(activity).receiveResult(startAndAskConsent(), Activity.RESULT_OK, late);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MirroringService.class, start).create().startCommand(0, 1);
        // 6.5 seconds of retries pass while the intent is still empty, so no virtual display is
        // created.
        idle(6500);
        assertEquals(null, activity.virtualDisplay);
        // The token is added to the same Intent object the activity received, so the next retry
        // that reads it finds the token.
        late.putExtras(ScreenCaptureDevice.consentGranted());
        idle(1000);
        // Within one more second a retry picks up the token, the capture starts and the stop
        // button is shown.
        assertNotNull(activity.virtualDisplay);
        assertTrue(MainScreen.shown(activity, R.id.stopMirroringButton));
    }

    @Test
    public void stopButtonEndsServerCaptureServiceAndReceiverChannel() throws Exception {
        grantConsent(startAndAskConsent());
        idle(2100); // the countdown gives the stop button its listener back
        activity.findViewById(R.id.stopMirroringButton).performClick();
        // Stopping goes through stopService, which Robolectric records.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MirroringService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(MainActivityBase.isProjectionActive);
        // The app stopped its projection; the proxy built in consentGranted records that and
        // passes it on to the app's callback.
        assertTrue(ScreenCaptureDevice.projectionStopped);
        assertFalse(activity.casting);
        // The HTTP server stops only after delayed steps, hence the 1.1-second idle before isAlive
        // is read.
        idle(1100);
        assertFalse(activity.httpServer.isAlive());
        // The release of the display and the Home keypress to the Roku are not run by the main
        // looper, so this waits up to two seconds of real time (100 × 20 ms) for both.
        for (int i = 0; i < 100 && (activity.virtualDisplay != null || !roku.getKeypresses().contains("Home")); i++) Thread.sleep(20);
        assertEquals(null, activity.virtualDisplay);
        assertTrue(roku.getKeypresses().contains("Home"));
        // With the display gone, renderFrame has nothing to draw into and returns false.
        assertFalse(ScreenCaptureDevice.renderFrame(activity));
    }

    @Test
    public void deniedConsentShowsTheSnackbarAndStopsTheServer() {
        Intent consent = startAndAskConsent();
        // A cancel carries no data.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        idle(1100);
        assertTrue(MainScreen.shows(activity, activity.getString(R.string.snackbar_capture_permission_denied_msg)));
        assertFalse(activity.httpServer.isAlive());
        // A null result means the activity never started MirroringService after the denied
        // consent.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(null, MainActivityBase.mediaProjection);
    }

    @Test
    public void serveAnswersThePlaceholderOnceWhileStoppingThenTheCapturedFrame() throws Exception {
        // Sets up the server's state by hand, without pressing start: a projection, casting on, a
        // three-byte cached frame that begins with the JPEG start marker 0xff 0xd8, and a stop
        // pending.
        MainActivityBase.mediaProjection = activity.projectionManager.getMediaProjection(Activity.RESULT_OK, ScreenCaptureDevice.consentGranted());
        activity.casting = true;
        activity.cachedJpeg = new byte[] {(byte) 0xff, (byte) 0xd8, 1};
        activity.serverStopPending = true;
        // activity.new binds the inner MirrorHttpServer to this activity, so serve reads the
        // fields set just above.
        MainActivityBase.MirrorHttpServer server = activity.new MirrorHttpServer();
        byte[] placeholder = IOUtils.toByteArray(activity.getResources().openRawResource(R.raw.jpg1x1));
        // While serverStopPending is set, the first answer is the raw jpg1x1 resource, not the
        // cached frame.
        assertArrayEquals(placeholder, IOUtils.toByteArray(server.serve("/frame.jpg", NanoHTTPD.Method.GET, new HashMap<>(), new HashMap<>(), null).getData()));
        // A second call already gets the cached bytes, so the placeholder is served only once.
        NanoHTTPD.Response frame = server.serve("/frame.jpg", NanoHTTPD.Method.GET, new HashMap<>(), new HashMap<>(), null);
        assertEquals("image/jpeg", frame.getMimeType());
        assertArrayEquals(activity.cachedJpeg, IOUtils.toByteArray(frame.getData()));
        assertTrue(activity.frameRequested); // each answer asks the capture for the next frame
    }

    /**
     * Checks the two leading bytes for the JPEG start marker 0xff 0xd8 and decodes only the header
     * (inJustDecodeBounds), which gives the size without allocating pixels; if the bytes don't
     * decode, the size check fails and the result is false.
     */
    private static boolean isJpeg(byte[] data, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        return (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && bounds.outWidth == width && bounds.outHeight == height;
    }
}
