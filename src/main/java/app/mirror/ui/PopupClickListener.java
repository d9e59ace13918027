/*
 * Handles the two buttons of the popup that DnsAdblockerCheckTask requests. Type 0 starts a
 * purchase tagged with the popup_external_adblocker_detected source, and any other type closes the
 * activity. The task comes from the owning DialogUpdateRunnable's target, which must be a
 * DnsAdblockerCheckTask or the cast throws ClassCastException.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.content.DialogInterface;

public final class PopupClickListener implements DialogInterface.OnClickListener {
    public final DialogUpdateRunnable owner;
    public final int type;

    public PopupClickListener(DialogUpdateRunnable owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                final DnsAdblockerCheckTask task = (DnsAdblockerCheckTask) this.owner.target;
                MainActivityBase activity = task.activity;
                // Cleared first so that a later DnsAdblockerCheckTask run, which checks
                // isPaused, can post the popup again.
                activity.isPaused = false;
                activity.purchaseSource = "popup_external_adblocker_detected";
                activity.handlePurchaseRequest(false);
                break;
            default:
                final DnsAdblockerCheckTask task2 = (DnsAdblockerCheckTask) this.owner.target;
                MainActivityBase activity2 = task2.activity;
                // isPaused is cleared on this path as well, before the activity finishes.
                activity2.isPaused = false;
                activity2.finish();
        }
    }
}
