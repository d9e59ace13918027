// Replacement for Google Mobile Vision's Barcode, written for this app: not the real library. One
// decoded code: its format and its text (rawValue, and the same text as displayValue).
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        // Same text as rawValue; Mobile Vision's may be reformatted.
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
