/*
 * Tracker created per detected code that hands the first readable code back to the scanning
 * activity. The factory's claimResult decides which tracker wins, because several codes can appear
 * in the same or in successive frames.
 */
package tracker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one detected code. When the code is first seen and no other code has gone back yet, its
 * text goes back to the factory's activity as the result's data (RESULT_OK) and the activity
 * finishes.
 */
public class BarcodeTracker extends Tracker<Barcode> {
    private final BarcodeTrackerFactory factory;

    /**
     * Package-private: trackers are made only by BarcodeTrackerFactory.create, so every tracker
     * shares one factory and its delivered flag.
     */
    BarcodeTracker(BarcodeTrackerFactory factory) {
        this.factory = factory;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        final Activity activity = factory.activity;
        // claimResult is checked last, so a null activity or an empty item never uses up the
        // single result.
        if (activity == null || item == null || item.rawValue == null || !factory.claimResult()) {
            return;
        }
        final Intent data = new Intent();
        // The raw text is parsed as a URI whatever it holds; a plain number such as "12345"
        // becomes a relative URI with that text.
        data.setData(Uri.parse(item.rawValue));
        // Frames are scanned on a worker thread; the activity is finished on its own thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setResult must come before finish for the caller to receive RESULT_OK and the
                // data.
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
    }
}
