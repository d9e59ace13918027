// Replacement for Google Mobile Vision's Tracker, written for this app: not the real library.
// Follows one detected item across frames for a MultiProcessor; every method does nothing unless
// overridden.
package com.google.android.gms.vision;

public class Tracker<T> {
    /** The item was seen for the first time, with its tracking id. */
    public void onNewItem(int id, T item) {
    }

    /** The item was seen in a frame (also the frame it first appeared in). */
    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    /** The item was not seen in a frame; it may come back. */
    public void onMissing(Detector.Detections<T> detections) {
    }

    /** The item is gone for good; the tracker is dropped. */
    public void onDone() {
    }
}
