/*
 * ImageReader callback that serves one frame per request. When activity.frameRequested is set, it
 * copies the first plane of the latest image into lastBitmap, letterboxes it onto a 1280x720
 * canvas, and JPEG-encodes it with a quality taken from compressionRate or bitrateEstimate. The
 * encoded bytes replace activity.cachedJpeg and, when sound is on with a positive soundDelay, are
 * also added to pendingFrames. frameRequested is cleared on the port-0 exit, after encoding and in
 * the blank fallback. The null-buffer and undersized-buffer exits leave it set, so the next image
 * tries again.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;
import android.media.ImageReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;

import common.FrameErrorRunnable;

/**
 * Turns the latest screen frame into a 1280x720 JPEG in activity.cachedJpeg whenever
 * frameRequested is set. Every exit closes the image and stream and recycles lastBitmap.
 */
public final class FrameCaptureListener implements ImageReader.OnImageAvailableListener {
    /**
     * Source of screen size, port and quality settings, and destination of lastBitmap, cachedJpeg,
     * pendingFrames and frameRequested.
     */
    public final MainActivityBase activity;

    public FrameCaptureListener(MainActivityBase mirrorActivity) {
        this.activity = mirrorActivity;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        // Created before the try so every exit can close it; closing a ByteArrayOutputStream has
        // no effect, so toByteArray still works afterwards.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Image image = null;
        try {
            try {
                // acquireLatestImage discards older queued images and returns null when none is
                // ready; a null image or an unset request skips straight to the cleanup after this
                // block.
                image = imageReader.acquireLatestImage();
                if (image != null && this.activity.frameRequested) {
                    // A port of 0 consumes the request without touching cachedJpeg; the cleanup is
                    // repeated inline because this path returns early.
                    if (this.activity.port == 0) {
                        this.activity.frameRequested = false;
                        if (image != null) {
                            image.close();
                        }
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (this.activity.lastBitmap != null && !this.activity.lastBitmap.isRecycled()) {
                            this.activity.lastBitmap.recycle();
                            return;
                        }
                        return;
                    }
                    Image.Plane[] planes = image.getPlanes();
                    // Without pixel data there is nothing to copy; this exit returns without
                    // clearing frameRequested.
                    if (planes[0].getBuffer() == null) {
                        if (image != null) {
                            image.close();
                        }
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        if (this.activity.lastBitmap != null && !this.activity.lastBitmap.isRecycled()) {
                            this.activity.lastBitmap.recycle();
                            return;
                        }
                        return;
                    }
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Row padding is folded into the bitmap width so copyPixelsFromBuffer can take
                    // rows as laid out. Example: screenWidth 1080, pixelStride 4, rowStride 4352
                    // gives 1080 + (4352 - 4320) / 4 = 1088 columns; the extra columns sit at the
                    // right edge and are drawn too.
                    int paddedWidth = this.activity.screenWidth + ((rowStride - (pixelStride * this.activity.screenWidth)) / pixelStride);
                    this.activity.lastBitmap = Bitmap.createBitmap(paddedWidth, this.activity.screenHeight, Bitmap.Config.ARGB_8888);
                    Buffer buffer = planes[0].getBuffer();
                    // getByteCount is width x height x 4 for ARGB_8888, e.g. 1088 x 2340 x 4 =
                    // 10,183,680 bytes; copyPixelsFromBuffer throws when the buffer holds fewer
                    // bytes, so a short buffer exits here with frameRequested still set.
                    if (this.activity.lastBitmap.getByteCount() > buffer.limit()) {
                        if (image != null) {
                            image.close();
                        }
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                        if (this.activity.lastBitmap != null && !this.activity.lastBitmap.isRecycled()) {
                            this.activity.lastBitmap.recycle();
                            return;
                        }
                        return;
                    }
                    this.activity.lastBitmap.copyPixelsFromBuffer(buffer);
                    // Marks the copy opaque, so whatever the reader left in the alpha bytes cannot
                    // make the drawn frame transparent.
                    this.activity.lastBitmap.setHasAlpha(false);

                    // Frames are always sent at 1280x720
                    int targetWidth = 1280;
                    int targetHeight = 720;
                    // A new target bitmap is made for each frame and recycled right after
                    // compression.
                    Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

                    float width = (float) this.activity.lastBitmap.getWidth();
                    float height = (float) this.activity.lastBitmap.getHeight();
                    float targetW = (float) targetWidth;
                    float targetH = (float) targetHeight;
                    float targetRatio = targetW / targetH;
                    Canvas canvas = new Canvas(bitmap);

                    // Maintain aspect ratio instead of stretching to fill
                    float left = 0.0f;
                    float top;
                    float scale;
                    // Both branches pick the scale the same way: fit to width when the source is
                    // at least as wide as 16:9, otherwise fit to height. They differ in top: the
                    // portrait branch pins the image to the top edge, while the landscape branch
                    // centers it vertically. Examples: 1088x2340 gives scale 720/2340 ≈ 0.308,
                    // drawn width ≈ 335, left ≈ 473, top 0; 2400x1080 gives scale 1280/2400 ≈
                    // 0.533, drawn height 576, left 0, top 72.
                    if (width < height) {
                        if (width / height >= targetRatio) {
                            scale = targetW / width;
                        } else {
                            scale = targetH / height;
                        }
                        top = 0.0f;
                        left = (targetW - width * scale) / 2.0f;
                    } else {
                        if (width / height >= targetRatio) {
                            scale = targetW / width;
                        } else {
                            scale = targetH / height;
                        }
                        top = (targetH - height * scale) / 2.0f;
                        left = (targetW - width * scale) / 2.0f;
                    }

                    Matrix matrix = new Matrix();
                    // preScale after postTranslate makes the matrix translate times scale, so each
                    // source point is scaled first and then shifted by left and top in target
                    // pixels.
                    matrix.postTranslate(left, top);
                    matrix.preScale(scale, scale);
                    Paint paint = new Paint();
                    // Filtering smooths the downscaled frame instead of sampling single source
                    // pixels.
                    paint.setFilterBitmap(true);
                    canvas.drawBitmap(this.activity.lastBitmap, matrix, paint);

                    if (bitmap != null) {
                        // Map the compression setting to a JPEG quality reduction
                        int userLevelRaw = this.activity.compressionRate;
                        int userLevel;
                        // Settings 70, 50, 20 and 0 become reductions 45, 30, 15 and 0, so a
                        // setting of 70 encodes at quality 55. With -1, bitrateEstimate decides: 0
                        // or above 33 gives quality 100, 10 to 33 gives 90, 6 to 9 gives 80, and
                        // anything else, including 1 to 5 or negative values, gives 70. Any other
                        // setting encodes at 100.
                        if (userLevelRaw == 70) userLevel = 45;
                        else if (userLevelRaw == 50) userLevel = 30;
                        else if (userLevelRaw == 20) userLevel = 15;
                        else if (userLevelRaw == 0) userLevel = 0;
                        else if (userLevelRaw == -1) {
                            // Automatic quality based on bitrateEstimate
                            if (this.activity.bitrateEstimate == 0) userLevel = 0;
                            else if (this.activity.bitrateEstimate > 33) userLevel = 0;
                            else if (this.activity.bitrateEstimate > 9) userLevel = 10;
                            else if (this.activity.bitrateEstimate > 5) userLevel = 20;
                            else userLevel = 30;
                        } else {
                            userLevel = 0;
                        }

                        // JPEG quality is usually 0-100. User level is the reduction.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100 - userLevel, byteArrayOutputStream);
                        bitmap.recycle();
                        // Frames are queued only when sound is on with a positive delay. While
                        // delayBufferFilled is false and receiverHasSound is set, the sync progress
                        // dialog is shown (if not showing and the activity is alive) and its
                        // dismissal is posted after soundDelayMs.
                        if (!this.activity.soundEnabled || this.activity.soundDelay <= 0) {
                            // Without a delay the frame only replaces cachedJpeg; nothing is
                            // queued.
                            this.activity.cachedJpeg = byteArrayOutputStream.toByteArray();
                            this.activity.frameRequested = false;
                            try {
                                byteArrayOutputStream.flush();
                                byteArrayOutputStream.close();
                            } catch (IOException unused) {
                            }
                        } else {
                            // The same array is both queued and cached, so pendingFrames and
                            // cachedJpeg refer to one byte array.
                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                            this.activity.pendingFrames.add(byteArray);
                            this.activity.cachedJpeg = byteArray;
                            this.activity.frameRequested = false;
                            if (!this.activity.delayBufferFilled && this.activity.receiverHasSound && !this.activity.syncProgressDialog.isShowing() && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                                this.activity.runOnUiThread(new ProgressDialogRunnable(this, 0));
                                // soundDelayMs is widened to long for postDelayed; the delay
                                // counts from posting on activity.handler, not from when the
                                // dialog appears.
                                this.activity.handler.postDelayed(new ProgressDialogRunnable(this, 1), (long) this.activity.soundDelayMs);
                            }
                        }
                    }
                    // Fall back to a blank frame when nothing was produced
                    if (this.activity.cachedJpeg == null) {
                        // The fallback frame is a freshly created 100x100 bitmap encoded at
                        // quality 100.
                        Bitmap blankBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        blankBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        this.activity.cachedJpeg = byteArrayOutputStream.toByteArray();
                        this.activity.frameRequested = false;
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException unused) {
                        }
                    }
                }
                // Normal cleanup, also reached when there was no image or no request, so
                // unrequested images are still closed and released back to the reader.
                if (image != null) {
                    image.close();
                }
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
                // Recycled even after a successful encode, so between calls lastBitmap holds a
                // recycled bitmap and the next requested frame allocates a new one.
                if (this.activity.lastBitmap != null && !this.activity.lastBitmap.isRecycled()) {
                    this.activity.lastBitmap.recycle();
                }
            } catch (Exception e5) {
                // An Exception here is passed to FrameErrorRunnable on the UI thread only while
                // activity.errorReported is unset; this class never sets that flag. The same
                // cleanup then runs and the callback returns normally.
                if (!this.activity.errorReported) {
                    this.activity.runOnUiThread(new FrameErrorRunnable(18, this, e5, false));
                }
                if (image != null) {
                    image.close();
                }
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e6) {
                    e6.printStackTrace();
                }
                if (this.activity.lastBitmap != null && !this.activity.lastBitmap.isRecycled()) {
                    this.activity.lastBitmap.recycle();
                }
            }
        } catch (Throwable th) {
            if (image != null) {
                image.close();
            }
            try {
                byteArrayOutputStream.close();
            } catch (IOException e7) {
                e7.printStackTrace();
            }
            if (this.activity.lastBitmap != null && !this.activity.lastBitmap.isRecycled()) {
                this.activity.lastBitmap.recycle();
            }
            throw th;
        }
    }
}
