/*
 * Drives QR-code connecting in MainActivity. clickScan opens the manual-connect dialog and presses
 * Scan. scan grants the camera, builds a BarcodeCaptureActivity from the intent MainActivity
 * starts, and feeds it a synthetic camera frame holding a QR code before handing the scanner's
 * result back. answerTo skips the scanner and passes a URL straight to onActivityResult, and
 * shownText reads what the user would see. AppStatus.playServicesChecked is set so that Play
 * services count as present, and it is cleared after each test so the check runs again.
 */
package de.zallarex.screen.mirroring.app.roku;

import static de.zallarex.screen.mirroring.app.roku.MainScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.core.AppStatus;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import de.zallarex.screen.mirroring.app.roku.barcodereader.BarcodeCaptureActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** QR-code connect: the Scan button of the IP dialog, the scanner screen and the scanned URL's rules. */
@RunWith(RobolectricTestRunner.class)
public class QrConnectTest {
    /**
     * The start of a receiver QR code; tests append the Roku's address as the rokuIP value.
     */
    private static final String RECEIVER = "https://qr-one.example/download9?rokuIP=";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // The controller is kept so a test can pause and resume the activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        AppStatus.playServicesChecked = false;
    }

    // The phone has Play services (Robolectric has none), so the IP dialog offers Scan; Scan asks for the camera.
    private void clickScan() {
        AppStatus.playServicesChecked = true;
        AppStatus.playServicesAvailable = true;
        main.findViewById(R.id.connectManualButton).performClick();
        idle();
        // On the IP dialog, BUTTON_NEGATIVE is the Scan button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Scan asks for the camera with request code 29, which scan answers. Robolectric records
        // the permission request as a started ACTION_REQUEST_PERMISSIONS activity; taking it here
        // leaves later getNextStartedActivity calls to see only what follows.
        assertEquals(29, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
    }

    // Scan, grant the camera, show the scanner a camera frame holding text as a QR code, hand its result back.
    private void scan(String text) throws Exception {
        clickScan();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer a permission request itself, so the grant is set in the
        // shadow and onRequestPermissionsResult is called by hand.
        main.onRequestPermissionsResult(29, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 9001 is the scanner's request code, the same one answerTo passes to onActivityResult.
        assertEquals(9001, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("AutoFocus", false));
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 240);
        int w = qr.getWidth(), h = qr.getHeight();
        // An NV21 frame is a full-size luma plane followed by an interleaved chroma plane of half
        // that size, w*h*3/2 bytes in all; for 320x240 that is 76800 luma bytes and 115200 bytes
        // in total.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // Luma bytes are filled row by row (column i % w, row i / w): 0, black, on a set QR
            // module and 255, white, elsewhere. Every chroma byte is 128, neutral, so the frame is
            // grey.
            nv21[i] = i >= w * h ? (byte) 128 : qr.get(i % w, i / w) ? 0 : (byte) 255;
        }
        // The frame goes straight to the camera source's processor, as a camera would deliver a
        // preview frame.
        scanner.cameraSource.processor.receiveFrame(nv21, w, h);
        idle();
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent are passed to MainActivity as they would be on
        // return from the scanner.
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }

    // The scanner's result handed to MainActivity; what the user sees then: a new dialog's message, else the snackbar.
    private String answerTo(String url) {
        // Reset so that getLatestAlertDialog returns null when this URL leads to a snackbar,
        // rather than returning a dialog left from an earlier call.
        ShadowAlertDialog.reset();
        main.onActivityResult(9001, Activity.RESULT_OK, new Intent().setData(Uri.parse(url)));
        idle();
        return shownText();
    }

    private String shownText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null ? shadowOf(dialog).getMessage().toString() : MainScreen.snackbarText(main);
    }

    @Test
    public void receiverQrCodeConnectsToTheRokuItNames() throws Exception {
        // The %20 in m decodes to the space in the receiver's name.
        scan(RECEIVER + "127.0.0.1&m=Living%20Room");
        assertEquals("127.0.0.1", main.connectedDevice.getIpAddress());
        assertEquals("Living Room", main.receiverName);
        assertTrue(MainScreen.shown(main, R.id.mainLayout));
    }

    @Test
    public void wrongQrCodeShowsTheWrongCodeDialog() throws Exception {
        ShadowAlertDialog.reset();
        // Same path and address as a receiver code but on another host, so the code is refused.
        scan("https://example.org/download9?rokuIP=127.0.0.1");
        assertEquals(main.getString(R.string.alert_qr_scan_error_wrong_qr_msg), shownText());
        assertNull(main.connectedDevice);
    }

    @Test
    public void deniedCameraShowsTheDeniedDialog() {
        clickScan();
        main.onRequestPermissionsResult(29, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(main.getString(R.string.permission_camera_denied_msg), shownText());
        // No scanner is started after a denial.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void scannerWithoutTheCameraAfterAnEarlierDenialSaysWhyAndAsksAgain() {
        // Marks the camera as denied before, so the platform reports that a rationale should be
        // shown.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Built on its own without the camera permission, the scanner reacts by itself: it shows a
        // toast with the denied message and asks again with code 2.
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        assertEquals(main.getString(R.string.permission_camera_denied_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(scanner).getLastRequestedPermission().requestCode);
    }

    @Test
    public void onlyReceiverCodesOverHttpsWithAnAddressConnect() {
        String wrongQr = main.getString(R.string.alert_qr_scan_error_wrong_qr_msg);
        // Each URL breaks the receiver pattern in a different way: plain http, a connect path, no
        // rokuIP, and a rokuIP that is a name rather than an address. Each one gets its own
        // message, and none of them connects.
        assertEquals(wrongQr, answerTo("http://qr-one.example/download9?rokuIP=127.0.0.1"));
        assertEquals(wrongQr, answerTo("https://qr-two.example/connect?rokuIP=127.0.0.1"));
        assertEquals(main.getString(R.string.snackbar_qr_scan_error_wrong_receiver_version), answerTo("https://qr-three.example/download9"));
        assertEquals(main.getString(R.string.snackbar_qr_scan_error_wrong_qr_msg), answerTo("https://qr-two.example/download9?rokuIP=living-room"));
        assertNull(main.connectedDevice);
    }

    @Test
    public void placeholderAddressesShowTheWrongIpDialogAndAreLogged() {
        // The setting is read on resume, hence the pause and resume after it is written.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("diagnosticsEnabled", true).commit();
        controller.pause().resume();
        // The dialog shows the message followed by the error tag naming the refused address.
        String wrongIp = main.getString(R.string.alert_qr_scan_error_wrong_ip_msg) + "\n\n(QR Code Error: Invalid IP ";
        assertEquals(wrongIp + "0.0.0.0)", answerTo(RECEIVER + "0.0.0.0"));
        assertEquals(wrongIp + "0.0.0.1)", answerTo(RECEIVER + "0.0.0.1"));
        assertNull(main.connectedDevice);
        int logged = 0;
        // ShadowLog keeps what was logged under the FirebaseAnalytics tag; both refused addresses
        // must appear as qr_error events, so the count is 2.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("event qr_error") && item.msg.contains("error_type=(QR Code Error: Invalid IP 0.0.0.")) logged++;
        }
        assertEquals(2, logged);
    }

    @Test
    public void downloadCodesTakeTheirRoutes() {
        // Download codes lead to their own messages, not to a connection.
        assertEquals(main.getString(R.string.connect_browser_download_msg), answerTo("https://qr-one.example/download13?key=abc"));
        assertEquals(main.getString(R.string.connect_firetv_download_msg), answerTo("https://qr-one.example/download12"));
    }
}
