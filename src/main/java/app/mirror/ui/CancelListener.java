/*
 * Empty cancel hook: kind is stored but never read, so every dialog that uses it just closes with
 * nothing more done.
 */
package app.mirror.ui;

import android.content.DialogInterface;

/**
 * Cancel listener of the purchase-error dialogs (kinds 1 and 2, DialogHost) and of the "finish
 * earlier" dialog (kind 7, DialogClickHandler). Cancelling only closes the dialog.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;

    public CancelListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
    }
}
