/*
 * Supplies the screen capture the mirroring tests need. consentGranted builds the Intent the
 * consent screen would return, carrying a proxied IMediaProjection whose start and stop calls are
 * recorded in static fields. renderFrame draws the activity's window into a bitmap, leaves it in
 * the reader's shadow, and fires the reader's native event so the app's image-available listener
 * runs. When the app then calls acquireLatestImage, it receives that bitmap exactly once as an
 * RGBA_8888 Image. MirroringTest's tearDown resets projectionStopped between tests.
 */
package de.zallarex.screen.mirroring.app.roku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.content.Intent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-side stand-in for the device's screen capture, which Robolectric has no working shadow for:
 * the system's consent screen (its RESULT_OK data carries the projection token, which the real
 * MediaProjectionManager.getMediaProjection turns into the app's MediaProjection) and the
 * compositor that renders the screen into the VirtualDisplay's surface (a bitmap of the app's window,
 * handed to the app's ImageReader as an RGBA_8888 Image, its listener called as the platform does).
 * Robolectric's own DisplayManager creates, resizes and releases the VirtualDisplay. Not app code.
 */
@Implements(ImageReader.class)
public class ScreenCaptureDevice extends ShadowImageReader {
    /**
     * The callback the app registers when it starts the projection; stop calls it so the app hears
     * the projection end.
     */
    static volatile IMediaProjectionCallback projectionCallback;
    /**
     * Turns true once the app stops the projection.
     */
    static volatile boolean projectionStopped;
    /**
     * The frame waiting for the next acquireLatestImage, written by renderFrame and taken by
     * acquireLatestImage, which can run on different threads.
     */
    private volatile Bitmap frame;

    /** The data the consent screen returns with RESULT_OK: the projection token of the system. */
    static Intent consentGranted() {
        // A plain Binder serves as the token. Attaching the proxy to it below makes
        // queryLocalInterface return the proxy, so asInterface on the app's side gets the proxy
        // directly.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "start": projectionCallback = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": projectionStopped = true; projectionCallback.onStop(); return null;
                        // The display flags are passed through unchanged.
                        case "applyVirtualDisplayFlags": return args[0];
                        // Video and audio capture are allowed, secure video is not, and the
                        // projection counts as valid.
                        case "canProjectVideo": case "canProjectAudio": case "isValid": return true;
                        case "canProjectSecureVideo": return false;
                        case "getTaskId": return -1;
                        default: return null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The key is read by reflection from MediaProjectionManager's own constant, so it matches
        // what getMediaProjection looks up.
        extras.putBinder(ReflectionHelpers.getStaticField(MediaProjectionManager.class, "EXTRA_MEDIA_PROJECTION"), token);
        return new Intent().putExtras(extras);
    }

    /**
     * One frame of the screen into the app's virtual display: drawn from the app's window at the
     * display's size, if the display renders into the app's reader. Returns whether a frame went out.
     */
    static boolean renderFrame(MainActivityBase activity) {
        VirtualDisplay display = activity.virtualDisplay;
        ImageReader reader = activity.imageReader;
        // Nothing is drawn if either field is null, as after stopping, or if the display renders
        // into another surface.
        if (display == null || reader == null || display.getSurface() != reader.getSurface()) {
            return false;
        }
        // The bitmap takes the reader's size, not the window's, so after a rotation the drawn
        // screen matches the new capture size.
        Bitmap screen = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(screen));
        ((ScreenCaptureDevice) Shadow.extract(reader)).frame = screen;
        // postEventFromNative is the platform's entry point for a new image; it reaches the
        // reader's listener, so the app sees an image-available event.
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(reader)));
        return true;
    }

    @Implementation
    protected Image acquireLatestImage() {
        Bitmap screen = frame;
        // Each frame is handed out once: the field is cleared first, so a second call without a
        // new renderFrame returns null.
        frame = null;
        if (screen == null) {
            return null;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(screen.getByteCount());
        screen.copyPixelsToBuffer(pixels);
        // copyPixelsToBuffer leaves the position at the end of the buffer, so it is rewound for
        // the reader.
        pixels.rewind();
        Image.Plane plane = new Image.Plane() {
            // One plane of 4-byte pixels with the bitmap's row stride; an ARGB_8888 bitmap keeps
            // its bytes in R, G, B, A order, the layout of RGBA_8888.
            @Override public int getRowStride() { return screen.getRowBytes(); }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return pixels; }
        };
        return new Image() {
            @Override public int getFormat() { return PixelFormat.RGBA_8888; }
            @Override public int getWidth() { return screen.getWidth(); }
            @Override public int getHeight() { return screen.getHeight(); }
            @Override public long getTimestamp() { return System.nanoTime(); }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
            @Override public void close() { }
        };
    }
}
