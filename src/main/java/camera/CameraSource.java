/*
 * Lifecycle: fill the public settings, call start with a ready SurfaceHolder, call stop when the
 * surface goes away, and call release when done for good. start and stop are synchronized and test
 * camera for null, so repeated calls return at once and a failed start leaves no camera open.
 * configure turns the wished size, rate, focus and flash into the nearest supported parameters
 * and, when a processor is set, queues two reusable frame buffers for it.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The scanner's camera: opens the camera facing {@link #facing}, shows its preview on a
 * SurfaceHolder and hands every preview frame (NV21) to {@link #processor}. The settings are public
 * fields that BarcodeCaptureActivity fills before the first start.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";
    // Preview buffers in turn: one is filled by the camera while the other is being scanned.
    private static final int BUFFER_COUNT = 2;

    public Context context;
    public Activity activity;
    /** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT. */
    public int facing;
    /** The wished preview size; the camera's supported size nearest to it is taken. */
    public int previewWidth;
    public int previewHeight;
    /**
     * Wished frames per second; left at 0, it picks the listed range with the smallest bounds.
     */
    public float fps;
    /** A Camera.Parameters focus mode, or null to leave the camera's default. */
    public String focusMode;
    /** A Camera.Parameters flash mode, or null to leave the camera's default. */
    public String flashMode;
    /**
     * Receives every preview frame through the camera's callback-with-buffer; when null, configure
     * installs no buffers or callback, so frames are not delivered.
     */
    public DetectorFrameProcessor processor;

    /**
     * Non-null exactly while started; start, stop and the frame getters all test it.
     */
    private Camera camera;
    // The preview size the open camera delivers frames in.
    private int frameWidth;
    private int frameHeight;

    /** Opens the camera and starts its preview on the holder; does nothing while already started. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while running keeps the open camera and ignores the new holder.
        if (camera != null) {
            return this;
        }
        int cameraId = findCamera(facing);
        if (cameraId < 0) {
            throw new IOException("No camera with facing " + facing);
        }
        Camera opened;
        try {
            // Camera.open throws RuntimeException when the camera cannot be connected, for example
            // when it is in use. That and a null result both become IOException, so callers catch
            // one type.
            opened = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Unable to open camera " + cameraId, e);
        }
        if (opened == null) {
            throw new IOException("Unable to open camera " + cameraId);
        }
        // Set before configure so configure can use it and stop can release it if a later step
        // fails.
        camera = opened;
        try {
            configure(cameraId);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // stop releases the half-set-up camera and clears the field, so the next start opens
            // it afresh.
            stop();
            throw e instanceof IOException ? (IOException) e : new IOException("Unable to start camera preview", e);
        }
        return this;
    }

    /** Stops the preview and frees the camera; start can open it again. */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        try {
            // The clearing steps share one try; if one throws, the rest are skipped, but finally
            // still releases the camera and clears the field.
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.setPreviewDisplay(null);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Failed to clear camera preview: " + e);
        } finally {
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and releases the frame processor with its detector; not started again. */
    public void release() {
        // stop comes first, so the camera no longer calls the processor when the processor is
        // released.
        stop();
        if (processor != null) {
            processor.release();
        }
    }

    /** Width of the frames the open camera delivers, 0 while it is not started. */
    public synchronized int getFrameWidth() {
        // frameWidth keeps its last value after stop, so the null test is what makes the result 0.
        return camera == null ? 0 : frameWidth;
    }

    /** Height of the frames the open camera delivers, 0 while it is not started. */
    public synchronized int getFrameHeight() {
        return camera == null ? 0 : frameHeight;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private void configure(int cameraId) {
        Camera.Parameters params = camera.getParameters();
        // The camera's current preview size stays when it lists no supported sizes.
        Camera.Size size = params.getPreviewSize();
        Camera.Size nearest = nearestSize(params.getSupportedPreviewSizes());
        if (nearest != null) {
            size = nearest;
        }
        if (size != null) {
            frameWidth = size.width;
            frameHeight = size.height;
            params.setPreviewSize(frameWidth, frameHeight);
        }
        int[] range = nearestFpsRange(params.getSupportedPreviewFpsRange());
        if (range != null) {
            params.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = params.getSupportedFocusModes();
        // A mode the camera does not list is left out, because setParameters throws
        // RuntimeException on values the camera rejects.
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            params.setFocusMode(focusMode);
        }
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
            params.setFlashMode(flashMode);
        }
        // A rejected value here throws RuntimeException, which start turns into IOException after
        // stopping.
        camera.setParameters(params);
        camera.setDisplayOrientation(displayOrientation(cameraId));

        if (processor != null && frameWidth > 0 && frameHeight > 0) {
            // NV21 takes 12 bits per pixel, so 640x480 needs 640 * 480 * 12 / 8 = 460800 bytes per
            // buffer.
            int bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            // The camera fills only queued buffers, so each one must be handed back with
            // addCallbackBuffer after processing or frames stop after two.
            for (int i = 0; i < BUFFER_COUNT; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
            camera.setPreviewCallbackWithBuffer(processor);
        }
    }

    // Camera sizes are given landscape (width > height) while the wished size may be portrait, so
    // long side is compared with long side and short with short.
    private Camera.Size nearestSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        // Example: a wish of 480x640 gives long 640 and short 480; 640x480 scores 0 and 1280x720
        // scores 640 + 240 = 880, so 640x480 wins.
        int wishLong = Math.max(previewWidth, previewHeight);
        int wishShort = Math.min(previewWidth, previewHeight);
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(Math.max(size.width, size.height) - wishLong)
                    + Math.abs(Math.min(size.width, size.height) - wishShort);
            // Strict less-than keeps the earliest size on a tie; an empty list returns null.
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    // Ranges are in frames per second times 1000.
    private int[] nearestFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        // Example: fps 30 gives 30000; the range [15000, 30000] scores 15000 and [30000, 30000]
        // scores 0, so the fixed range wins.
        int wish = (int) (fps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(wish - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wish - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    // Turns the preview upright for the activity's current display rotation.
    private int displayOrientation(int cameraId) {
        int degrees = 0;
        if (activity != null) {
            // Only the three rotations listed change degrees; ROTATION_0 and a null activity leave
            // 0.
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Example for the front camera: orientation 270 at rotation 0 gives (360 - (270 + 0) %
        // 360) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's preview is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: a back camera with orientation 90 gives 90 at rotation 0 and (90 - 270 + 360) %
        // 360 = 180 at rotation 270; adding 360 keeps the value from going negative.
        return (info.orientation - degrees + 360) % 360;
    }
}
