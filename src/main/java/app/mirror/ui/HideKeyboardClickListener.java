package app.mirror.ui;

import android.content.Context;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.core.AppStatus;

/**
 * In mode 0 a click posts DialogUpdateRunnable 14 on the owner's activity. Any other mode hides the
 * keyboard and starts a purchase request (source "popup_watch_ad_to_mirror").
 */
public final class HideKeyboardClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MirrorTaskRunnable owner;

    public HideKeyboardClickListener(MirrorTaskRunnable owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                this.owner.activity.runOnUiThread(new DialogUpdateRunnable(this, 14));
                return;
            default:
                Activity activity = MainActivityBase.instance;
                // Hide the soft keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = activity.getCurrentFocus();
                // With nothing focused, a new View is created so the call still has a view to take
                // a window token from.
                if (currentFocus == null) {
                    currentFocus = new View(activity);
                }
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                MainActivityBase ownerActivity = this.owner.activity;
                // The reason is set before handlePurchaseRequest(false), so it is already in place
                // when handlePurchaseRequest runs.
                ownerActivity.purchaseSource = "popup_watch_ad_to_mirror";
                ownerActivity.handlePurchaseRequest(false);
                return;
        }
    }
}
