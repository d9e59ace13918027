/*
 * Lays out one SurfaceView child and starts the CameraSource on it once a start has been requested
 * and the surface exists. The surface callback tracks surfaceAvailable and retries the start when
 * the surface is created. startIfReady clears the request after a successful start, so each
 * request starts the camera once. The requestLayout that follows makes onLayout size the surface
 * to the camera frame's aspect ratio.
 */
package de.zallarex.screen.mirroring.app.roku.barcodereader.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import camera.CameraSource;

import java.io.IOException;

/**
 * The scanner's full-screen camera preview: a SurfaceView on which {@link #cameraSource} shows the
 * camera image. The source starts once a start is requested and the surface exists, whichever comes
 * last.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    public CameraSource cameraSource;
    /** Set by the activity to have the source started as soon as the surface exists. */
    public boolean startRequested;

    private final SurfaceView surfaceView;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /** Starts the source on the surface when a start is requested and the surface exists. */
    public void startIfReady() throws IOException {
        // If start throws IOException, startRequested stays true, so the next surfaceCreated tries
        // again.
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
            // the camera's frame size is known now: lay the surface out for it
            requestLayout();
        }
    }

    // The surface covers the whole view; with a started camera it keeps the frame's aspect ratio
    // and is centred, its overhang cut off.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        int childWidth = viewWidth;
        int childHeight = viewHeight;
        // Until the camera reports a frame size, the surface simply fills the whole view.
        if (cameraSource != null && cameraSource.getFrameWidth() > 0 && cameraSource.getFrameHeight() > 0) {
            int frameWidth = cameraSource.getFrameWidth();
            int frameHeight = cameraSource.getFrameHeight();
            // frames are landscape; in a portrait view they are shown turned upright
            if (viewHeight > viewWidth) {
                int swap = frameWidth;
                frameWidth = frameHeight;
                frameHeight = swap;
            }
            // Multiplying across in long compares aspect ratios without rounding or int overflow.
            // For example, a 1080x2160 view with a 1280x720 frame turned to 720x1280 gives
            // 1,382,400 against 1,555,200. That is not greater, so childWidth = 2160*720/1280 =
            // 1215, wider than the view.
            if ((long) viewWidth * frameHeight > (long) viewHeight * frameWidth) {
                childHeight = (int) ((long) viewWidth * frameHeight / frameWidth);
            } else {
                childWidth = (int) ((long) viewHeight * frameWidth / frameHeight);
            }
        }
        // When the surface overhangs, the offset is negative and splits the overhang evenly. In
        // the 1215-wide example, (1080-1215)/2 = -67, cutting about 67 pixels from each side.
        int childLeft = (viewWidth - childWidth) / 2;
        int childTop = (viewHeight - childHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is measured and laid out with the same exact size, so any added child
            // would be stacked over the surface at the same bounds.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            getChildAt(i).layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag is cleared and the camera is not stopped here. A later start needs
            // both a new request and a new surface.
            surfaceAvailable = false;
        }
    }
}
