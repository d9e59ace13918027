/*
 * Feeds camera preview frames and single images into a Detector. onPreviewFrame runs on the
 * camera's callback, marks the processor busy under stateLock, and hands the frame to a
 * single-thread executor. The executor calls receiveFrame, then clears busy and gives the buffer
 * back. receiveFrame and receiveBitmap build a Frame with the next id and a timestamp relative to
 * construction, holding detectorLock so scans never overlap. release sets released, shuts the
 * executor down and releases the detector, after which every entry point returns early.
 */
package camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands camera frames to a detector. The camera's preview frames (NV21) are scanned one at a time on
 * a worker thread; a frame that comes while the last one is still being scanned goes straight back
 * to the camera unscanned. {@link #receiveFrame} and {@link #receiveBitmap} scan one image on the
 * calling thread.
 */
public class DetectorFrameProcessor implements Camera.PreviewCallback {
    private static final String TAG = "DetectorFrameProcessor";

    private final CameraSource cameraSource;
    private final Detector<?> detector;
    /**
     * Timestamps are measured from this instant, so the first frame is stamped close to 0 ms
     * rather than with the time since boot.
     */
    private final long startMillis = SystemClock.elapsedRealtime();
    // Guards worker, busy and released; the preview callback only takes this one, so it never waits
    // for a scan.
    private final Object stateLock = new Object();
    // Held while the detector scans, so one image is scanned at a time.
    private final Object detectorLock = new Object();
    private ExecutorService worker;
    private boolean busy;
    /**
     * Volatile because receiveFrame and receiveBitmap read it under detectorLock, while release
     * writes it under stateLock.
     */
    private volatile boolean released;
    /**
     * Only changed under detectorLock. Both receive methods take the next value from it, so
     * preview frames and bitmaps share one id sequence.
     */
    private int frameId;

    public DetectorFrameProcessor(CameraSource cameraSource, Detector<?> detector) {
        this.cameraSource = cameraSource;
        this.detector = detector;
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // The size is read before the lock is taken, and a width or height of 0 or less drops the
        // frame.
        final int width = cameraSource.getFrameWidth();
        final int height = cameraSource.getFrameHeight();
        synchronized (stateLock) {
            // Rejected frames still go back to the camera, because a callback buffer that is never
            // re-added is not used for later frames.
            if (released || busy || data == null || width <= 0 || height <= 0) {
                returnBuffer(camera, data);
                return;
            }
            busy = true;
            if (worker == null) {
                // Created lazily on the first accepted frame. Its one thread, together with busy,
                // keeps at most one preview scan in flight.
                worker = Executors.newSingleThreadExecutor();
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The camera's own buffer is scanned in place, which is why it is returned
                        // only after the scan ends.
                        receiveFrame(data, width, height);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Exception thrown from receiver.", e);
                    } finally {
                        // busy is cleared before the buffer is returned, so the next frame the
                        // camera fills into it can be accepted.
                        synchronized (stateLock) {
                            busy = false;
                        }
                        returnBuffer(camera, data);
                    }
                }
            });
        }
    }

    /** Scans one NV21 image of the given size; the preview frames come through here too. */
    public void receiveFrame(byte[] nv21, int width, int height) {
        synchronized (detectorLock) {
            // Checking released while holding detectorLock means no scan can start once release
            // has taken that lock to release the detector.
            if (released) {
                return;
            }
            // ByteBuffer.wrap shares the array with the frame, so the caller must not reuse nv21
            // until this call returns.
            Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21)
                    .setId(frameId++)
                    .setTimestampMillis(SystemClock.elapsedRealtime() - startMillis)
                    .build();
            detector.receiveFrame(frame);
        }
    }

    /** Scans one bitmap. */
    public void receiveBitmap(Bitmap bitmap) {
        synchronized (detectorLock) {
            if (released) {
                return;
            }
            Frame frame = new Frame.Builder()
                    .setBitmap(bitmap)
                    .setId(frameId++)
                    .setTimestampMillis(SystemClock.elapsedRealtime() - startMillis)
                    .build();
            detector.receiveFrame(frame);
        }
    }

    /** Stops the worker and releases the detector; later frames are ignored. */
    public void release() {
        ExecutorService stopping;
        synchronized (stateLock) {
            if (released) {
                return;
            }
            released = true;
            // The worker is detached inside the lock, and shutdown runs outside it, so the camera
            // callback is never held up by it.
            stopping = worker;
            worker = null;
        }
        if (stopping != null) {
            stopping.shutdown();
        }
        // Waits for any scan in progress to finish, so the detector is never released in the
        // middle of a scan.
        synchronized (detectorLock) {
            detector.release();
        }
    }

    // Gives the buffer back to the camera for a later frame; a camera already released refuses it.
    private static void returnBuffer(Camera camera, byte[] data) {
        if (camera == null || data == null) {
            return;
        }
        try {
            camera.addCallbackBuffer(data);
        } catch (RuntimeException e) {
            Log.d(TAG, "Camera no longer takes buffers: " + e);
        }
    }
}
