/*
 * Runs a full-screen QR code scanner. When camera permission is already granted, onCreate builds a
 * QR-only barcode detector that passes its results through a MultiProcessor to trackers from
 * BarcodeTrackerFactory, and sets up a CameraSource sized to the display that feeds that detector.
 * Without the permission it only requests it and leaves cameraSource null. onResume checks Google
 * Play services and gives the prepared source to the preview view to start. onPause and onDestroy
 * act on the source the preview holds rather than on the activity field.
 */
package de.zallarex.screen.mirroring.app.roku.barcodereader;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.core.AppStatus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import de.zallarex.screen.mirroring.app.roku.R;
import de.zallarex.screen.mirroring.app.roku.barcodereader.ui.camera.CameraSourcePreview;

import tracker.BarcodeTrackerFactory;

import camera.CameraSource;
import camera.DetectorFrameProcessor;

import java.io.IOException;

public final class BarcodeCaptureActivity extends AppCompatActivity {
    private static final String TAG = "Barcode-reader";

    /**
     * Set only in onCreate when permission is granted, and cleared if starting fails in onResume;
     * null means there is nothing to start.
     */
    public CameraSource cameraSource;
    /**
     * View from the layout; onResume attaches cameraSource to it, and pause and destroy stop or
     * release through its cameraSource field.
     */
    public CameraSourcePreview cameraPreview;

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode);
        cameraPreview = findViewById(R.id.preview);

        // Both options default to false when the launching intent lacks the extra, which leaves
        // the focus and flash modes below null.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

        // The permission is checked for this process's own pid and uid, so the result reflects
        // what the app itself was granted.
        int rc = checkPermission(Manifest.permission.CAMERA, android.os.Process.myPid(), android.os.Process.myUid());
        if (rc == PackageManager.PERMISSION_GRANTED) {
            Context context = getApplicationContext();
            BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();
            BarcodeTrackerFactory factory = new BarcodeTrackerFactory();
            factory.activity = this;
            // MultiProcessor keeps a separate tracker, obtained from the factory, for each barcode
            // it follows across frames.
            MultiProcessor.Builder<Barcode> processorBuilder = new MultiProcessor.Builder<>(factory);
            barcodeDetector.setProcessor(processorBuilder.build());

            // The detector can be non-operational while its native parts are still missing; the
            // activity carries on anyway and only warns, adding a toast when storage is also low.
            if (!barcodeDetector.isOperational()) {
                Log.w(TAG, "Detector dependencies are not yet available.");
                IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                // Registering a null receiver only returns the current sticky low-storage
                // broadcast, or null if there is none, so a non-null result means storage is low
                // right now.
                boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;
                if (hasLowStorage) {
                    Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                    Log.w(TAG, getString(R.string.low_storage_error));
                }
            }
            // determine screen size
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int w = size.x;
            int h = size.y;
            AppStatus.getInstance(context);
            boolean hasCameraFeature = AppStatus.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            // fall back to the front camera when no back camera is reported
            int camFacing = hasCameraFeature ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            CameraSource cam = new CameraSource();
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            cam.context = context;
            cam.activity = this;
            boolean frontInvalid = (!hasCameraFeature) && (camFacing != Camera.CameraInfo.CAMERA_FACING_FRONT);
            if (frontInvalid)
                throw new IllegalArgumentException("Invalid camera: " + camFacing);
            cam.facing = camFacing;
            // Each dimension must be from 1 to 1,000,000; for example a 1080x2340 display passes,
            // while a zero width throws and ends onCreate with an exception.
            boolean sizeInvalid = (w <= 0) || (w > 1000000) || (h <= 0) || (h > 1000000);
            if (sizeInvalid)
                throw new IllegalArgumentException("Invalid preview size: " + w + "x" + h);
            cam.previewWidth = w;
            cam.previewHeight = h;
            cam.fps = 15.0f;
            // Continuous-picture focus and torch flash are set only when the matching extra was
            // true; otherwise the mode is null.
            cam.focusMode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null;
            cam.flashMode = useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null;
            // The frame processor is built from both this source and the QR detector, which links
            // camera frames to barcode detection.
            cam.processor = new DetectorFrameProcessor(cam, barcodeDetector);
            cameraSource = cam;
        } else {
            Log.w(TAG, "Camera permission is not granted. Requesting permission");
            final String[] permissions = new String[]{Manifest.permission.CAMERA};
            // The request is made with request code 2; after an earlier denial the reason is shown
            // first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, R.string.permission_camera_denied_msg, Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this, permissions, 2);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The source the preview holds is released, and that reference is then cleared so the
        // preview no longer points at a released camera.
        if (cameraPreview != null) {
            CameraSource source = cameraPreview.cameraSource;
            if (source != null) {
                source.release();
                cameraPreview.cameraSource = null;
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            CameraSource source = cameraPreview.cameraSource;
            if (source != null) {
                // Only stops the camera; the source stays attached to the preview, and onResume
                // attaches the field again before starting.
                source.stop();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // When Play services is missing or outdated, an error dialog is shown with request code
        // 9001, but the camera start below still runs.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            if (dlg != null) dlg.show();
        }

        if (cameraSource != null) {
            try {
                // The source is attached before startRequested is set and startIfReady is called,
                // so the preview holds the source it is asked to start.
                cameraPreview.cameraSource = cameraSource;
                cameraPreview.startRequested = true;
                cameraPreview.startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // On failure the source is released and the field cleared, so later onResume calls
                // skip starting until onCreate builds a new source.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }
}
