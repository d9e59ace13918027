/*
 * End-to-end Robolectric tests of sound in mirroring: a RokuDeviceStandIn on port 8060 receives
 * what the activity streams, and the ScreenCaptureDevice and SoundCaptureDevice shadows supply the
 * capture. mirrorWithSoundOn walks the user's whole path in order: purchase, switch, connect,
 * start, consent, service start. Capture and streaming run on their own threads, so the tests poll
 * with Thread.sleep plus main-looper idles, always within a bound. tearDown stops everything these
 * tests start and resets MainActivityBase's static projection fields, so the next test begins with
 * no projection.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import com.android.billingclient.api.Purchase;
import de.zallarex.screen.mirroring.app.roku.util.MirroringService;
import java.io.PipedInputStream;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import payments.PurchaseClient;
import roku.standin.RokuDeviceStandIn;

/**
 * The sound switch, its permission, the sound streamed to the Roku beside the frames, and the sound
 * delay of the settings panel. The device's screen capture is ScreenCaptureDevice, its sound capture
 * SoundCaptureDevice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenCaptureDevice.class, SoundCaptureDevice.class, SoundCaptureDevice.Input.class})
public class SoundTest {
    // Kept in fields so tearDown can stop them; tests that declare a local activity leave this
    // field null, and tearDown then skips them.
    private RokuDeviceStandIn roku;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        // Clears the test purchase first, so no later activity starts as pro.
        PurchaseClient.setPurchasedForTest(null);
        PipedInputStream sound = activity == null ? null : activity.audioPipe;
        if (sound != null) {
            // Mirroring is stopped before the pipe is closed, so that closing the pipe only has to
            // end the sound loop.
            activity.stopMirroring();
            sound.close(); // ends the sound loop
        }
        if (activity != null && activity.httpServer != null) activity.httpServer.stop();
        if (roku != null) roku.stop();
        MainActivityBase.mediaProjection = null;
        // Static fields outlive the activity, so they are reset here by hand.
        MainActivityBase.isProjectionActive = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start(boolean pro) throws Exception {
        // The activity is built first and pro is granted afterwards by handing PurchaseClient a
        // purchase; the idle lets the activity react to it before start returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (pro) {
            PurchaseClient.setPurchasedForTest(new Purchase("{\"productId\":\"" + activity.getString(R.string.pro_subscription_id)
                    + "\",\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":false}", ""));
            idle();
        }
        return activity;
    }

    private static int storedDelay(MainActivity activity) {
        // -1 when no delay has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("soundDelay", -1);
    }

    /** A pro user with sound switched on, connected to the Roku stand-in, starts mirroring and consents. */
    private void mirrorWithSoundOn() throws Exception {
        roku = new RokuDeviceStandIn(0, 8060);
        roku.installApp("274144");
        // Frame interval of 50 ms, set before start.
        roku.frameIntervalMs = 50;
        roku.start();
        MainScreen.onWifi();
        activity = start(true);
        ReflectionHelpers.setField(activity.getBaseContext(), "mContextType", 2);
        // The purchase switched sound on; the user switches it off and on again.
        activity.audioSwitch.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("soundEnabled", true));
        assertEquals(View.GONE, activity.findViewById(R.id.soundDelaySeekbarWrapper).getVisibility());
        activity.audioSwitch.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("soundEnabled", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.soundDelaySeekbarWrapper).getVisibility());
        activity.connectFromUri(RokuDeviceStandIn.LOOPBACK, null);
        activity.findViewById(R.id.panel1Layout).performClick();
        // One simulated second on the main looper lets the start path reach its consent request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ShadowActivity.IntentForResult request;
        // Started-for-result activities are skipped until the one with request code 100; if none
        // has it, request ends up null and the loop throws.
        do request = shadowOf(activity).getNextStartedActivityForResult(); while (request.requestCode != 100);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, ScreenCaptureDevice.consentGranted());
        // Robolectric only records started services, so the service the activity asked for is
        // created and started by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MirroringService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
    }

    @Test
    public void soundOnStreamsTheCapturedSoundAsWavToTheRoku() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mirrorWithSoundOn();
        // Polls for up to 200 * 50 ms until more than 44 bytes have reached the Roku.
        for (int i = 0; i < 200 && roku.getAudioBytes() <= 44; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(roku.getAudioResponses() >= 2);
        assertEquals("audio/x-wav", roku.getLastAudioContentType());
        assertTrue(roku.getAudioBytes() > 2 * 44);
        // The first frame with sound on: "syncing" shows for the delay (50: 1.5 s), then frames come held back by it.
        ScreenCaptureDevice.renderFrame(activity);
        for (int i = 0; i < 120 && !activity.syncProgressDialog.isShowing(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(activity.syncProgressDialog.isShowing());
        assertEquals(activity.getString(R.string.mirror_syncing_msg, 1.5f), shadowOf(activity.syncProgressDialog).getMessage().toString());
        // Advances the main looper's clock by exactly that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (int i = 0; i < 120 && activity.syncProgressDialog.isShowing(); i++) {
            Thread.sleep(25); // the capture's own looper thread closes it
            idle();
        }
        assertFalse(activity.syncProgressDialog.isShowing());
        // A positive bufferFrames shows that frames are now held back by the delay.
        for (int i = 0; i < 40 && activity.bufferFrames == 0; i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(activity.bufferFrames > 0);
    }

    @Test
    public void brokenSoundStreamRestartsTheCaptureOnceWithANotice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mirrorWithSoundOn();
        // Set after mirroring has started, so the limit applies to the running sound stream.
        roku.maxAudioBytes = 16 * 1024; // the Roku drops the sound stream after 16 KB
        for (int i = 0; i < 200 && !activity.audioRetried; i++) {
            Thread.sleep(25);
            idle();
        }
        idle();
        assertEquals(activity.getString(R.string.audio_restart_msg), MainScreen.snackbarText(activity));
        // At the notice the broken capture has been dropped.
        assertTrue(activity.audioCapture == null);
        // 3 s later the capture starts again, once (audioRetried stays set).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Polls for up to 200 * 25 ms for a new pipe, with no idle in between.
        for (int i = 0; i < 200 && activity.audioPipe == null; i++) Thread.sleep(25);
        assertTrue(activity.audioCapture != null);
    }

    @Test
    public void soundAndItsDelayStayLockedForUsersWhoAreNotPro() throws Exception {
        MainActivity activity = start(false);
        activity.audioSwitch.performClick();
        idle();
        assertFalse(activity.audioSwitch.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("soundEnabled", false));
        assertEquals(activity.getString(R.string.pro_feature_snackbar_msg), MainScreen.snackbarText(activity));
        activity.findViewById(R.id.soundDelayIncreaseButton).performClick();
        assertEquals(50, activity.soundDelaySeekBar.getProgress());
        activity.soundDelaySeekBar.setProgress(80);
        // setProgress(80) is undone, so the lock also holds for changes made in code, not only for
        // the buttons.
        assertEquals(50, activity.soundDelaySeekBar.getProgress());
    }

    @Test
    public void deniedSoundPermissionShowsTheDialogThatOpensTheAppSettings() throws Exception {
        // RECORD_AUDIO is not granted here, so starting with sound on asks for it, with request
        // code 42.
        mirrorWithSoundOn();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is delivered by calling the result callback directly with the same code.
        activity.onRequestPermissionsResult(42, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.permission_record_audio_denied_msg), shadowOf(dialog).getMessage().toString());
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opened is the details screen for this app's own package.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void delayButtonsMoveTheDelayWithinZeroToHundredAndStoreIt() throws Exception {
        MainActivity activity = start(true);
        TextView value = activity.findViewById(R.id.soundDelayValueTextView);
        activity.findViewById(R.id.soundDelayIncreaseButton).performClick();
        assertEquals(51, activity.soundDelaySeekBar.getProgress());
        assertEquals(51, storedDelay(activity));
        assertEquals(3000 / 100 * 51, activity.soundDelayMs);
        // 60 more increases from 51 stop at 100, that is 3.0 s; 110 decreases then stop at 0.
        for (int i = 0; i < 60; i++) activity.findViewById(R.id.soundDelayIncreaseButton).performClick();
        assertEquals(100, activity.soundDelaySeekBar.getProgress());
        assertEquals(100, storedDelay(activity));
        assertEquals("3.0", value.getText().toString());
        for (int i = 0; i < 110; i++) activity.findViewById(R.id.soundDelayDecreaseButton).performClick();
        assertEquals(0, activity.soundDelaySeekBar.getProgress());
        assertEquals(0, storedDelay(activity));
        assertEquals("0.0", value.getText().toString());
        // The seek bar, dragged to 80 and let go.
        activity.soundDelaySeekBar.setProgress(80);
        // The stop-tracking call is made by hand, as when a dragged finger is lifted; 80 then
        // gives 2400 ms, shown as 2.4.
        shadowOf(activity.soundDelaySeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.soundDelaySeekBar);
        assertEquals(80, storedDelay(activity));
        assertEquals("2.4", value.getText().toString());
        assertEquals(2400, activity.soundDelayMs);
    }
}
