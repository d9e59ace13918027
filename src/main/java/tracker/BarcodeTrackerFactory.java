/*
 * Supplies the detector's MultiProcessor with one BarcodeTracker per new code, all pointing back
 * to this factory. The factory owns the activity reference and a one-shot flag, so at most one
 * code is returned per factory instance.
 */
package tracker;

import android.app.Activity;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a {@link BarcodeTracker} for each code the detector finds; the first code read is handed
 * back to {@link #activity} as its result.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    /** The scanner activity that returns the code. */
    public Activity activity;
    // Set once a code has gone back, so only the first one is returned.
    private boolean delivered;

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The barcode argument is not needed here; the tracker receives its item later through
        // onNewItem.
        return new BarcodeTracker(this);
    }

    /** True for the first caller only. */
    synchronized boolean claimResult() {
        // Synchronized because trackers call this from the detector's worker thread; once true,
        // delivered is never reset, so a new factory is needed per scan.
        if (delivered) {
            return false;
        }
        delivered = true;
        return true;
    }
}
