/*
 * Holds the activity and a fixed mode. run either hands this runnable to a TaggedRunnable and runs
 * it at once, or refreshes the status panels; every unlisted mode returns.
 */
package app.mirror.ui;

import app.tasks.TaggedRunnable;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

/**
 * UI-thread tasks of MainActivity, chosen by mode. Mode 1 (posted one second after a purchase
 * request) clears startupHandled again through TaggedRunnable 9, so the next request is handled;
 * mode 4 (refreshUi) runs the 4-3-2-1 countdown of TaggedRunnable 19 to 10 on the status text;
 * mode 7 (a device was added or removed) refreshes the status panels. The other modes (0, 2, 3, 6:
 * purchase pending, no ad request) have no job that the rest of the program shows, so they do
 * nothing.
 */
public final class UiRunnable implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public UiRunnable(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 1:
                // run is called directly, not posted, so the tagged step finishes within this run
                // on the same thread; mode 4 below works the same way.
                new TaggedRunnable(this, 9).run();
                break;
            case 4:
                new TaggedRunnable(this, 19).run();
                break;
            case 7:
                this.activity.updateStatusPanels();
                break;
            default:
                break;
        }
    }
}
