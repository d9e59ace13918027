// Replacement for Google Mobile Vision's BarcodeDetector, written for this app: not the real
// library. Finds QR codes only; the decoding is done by ZXing (com.google.zxing:core). Each
// distinct text gets its own tracking id, kept for the life of the detector.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {
    private final int formats;
    private final QRCodeMultiReader reader = new QRCodeMultiReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final Map<String, Integer> trackingIds = new HashMap<>();

    private BarcodeDetector(int formats) {
        this.formats = formats;
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        // Formats other than QR_CODE are never detected, so a mask without it always yields
        // nothing, where Mobile Vision detects each format asked for.
        if ((formats & Barcode.QR_CODE) == 0) {
            return found;
        }
        LuminanceSource source = luminance(frame);
        Result[] results;
        try {
            results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return found;
        }
        synchronized (trackingIds) {
            for (Result result : results) {
                String text = result.getText();
                Integer id = trackingIds.get(text);
                if (id == null) {
                    id = trackingIds.size();
                    trackingIds.put(text, id);
                }
                found.put(id, new Barcode(Barcode.QR_CODE, text, text));
            }
        }
        return found;
    }

    private static LuminanceSource luminance(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new RGBLuminanceSource(width, height, pixels);
        }
        ByteBuffer buffer = frame.getGrayscaleImageData().duplicate();
        buffer.rewind();
        byte[] luma = new byte[width * height];
        buffer.get(luma);
        return new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);
    }

    public static class Builder {
        private int formats = Barcode.QR_CODE;

        /**
         * The context is unused; nothing is downloaded, so isOperational is always true, while
         * Mobile Vision's detector can report false until its native parts are ready.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
