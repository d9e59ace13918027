// Replacement for Google Mobile Vision's Frame, written for this app: not the real library. A
// camera image for a Detector: a Bitmap, or a buffer whose first width*height bytes are the
// luminance plane (NV21, YV12 or plain 8-bit grayscale), with its metadata.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata metadata = new Metadata();
    private Bitmap bitmap;
    private ByteBuffer imageData;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The bitmap this frame was built from, or null for a buffer frame. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The image buffer this frame was built from, or null for a bitmap frame. */
    public ByteBuffer getGrayscaleImageData() {
        // A bitmap frame gives null here, where Mobile Vision derives gray bytes from the bitmap,
        // so callers must check getBitmap first.
        return imageData;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int format = -1;
        private int id;
        private long timestampMillis;
        private int rotation = ROTATION_0;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** An ImageFormat constant, or -1 for a bitmap frame. */
        public int getFormat() {
            return format;
        }

        public int getId() {
            return id;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public int getRotation() {
            return rotation;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.imageData = null;
            frame.metadata.width = bitmap.getWidth();
            frame.metadata.height = bitmap.getHeight();
            frame.metadata.format = -1;
            return this;
        }

        /** {@code format}: ImageFormat.NV21, ImageFormat.YV12 or ImageFormat.Y8 (luminance first). */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null) {
                throw new IllegalArgumentException("Null image data supplied.");
            }
            if (data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data size.");
            }
            // NV16 is refused and Y8 accepted here, where Mobile Vision takes NV16, NV21 and YV12.
            if (format != ImageFormat.NV21 && format != ImageFormat.YV12 && format != ImageFormat.Y8) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            frame.imageData = data;
            frame.bitmap = null;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (frame.bitmap == null && frame.imageData == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return frame;
        }
    }
}
