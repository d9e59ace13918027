/*
 * Click handler whose behaviour is fixed by a kind code given at construction. Kinds 0 through 6
 * do nothing, and any other kind shows a cancelable dialog built from appContext strings. A single
 * class can therefore serve several views, each instance carrying its own kind.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import de.zallarex.screen.mirroring.app.roku.R;

public final class DialogClickHandler implements View.OnClickListener {
    public final int kind;

    public DialogClickHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            // kinds 0 to 6 have no click action
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                break;
            // Any kind outside 0 to 6 reaches this branch, for example 7 or -1.
            default:
                try {
                    // The builder uses the static appContext. If its window is gone, show() throws
                    // BadTokenException, which is only logged, so no dialog appears.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                    // Cancelable. Cancelling goes to CancelListener(7), and OK goes to
                    // CloseDialogClickListener(0).
                    builder.setCancelable(true);
                    builder.setTitle(MainActivityBase.appContext.getString(R.string.dialog_header_finish_earlier));
                    builder.setMessage(MainActivityBase.appContext.getString(R.string.dialog_body_finish_earlier));
                    builder.setPositiveButton(MainActivityBase.appContext.getString(android.R.string.ok), new CloseDialogClickListener(0));
                    builder.setOnCancelListener(new CancelListener(7));
                    builder.create().show();
                    return;
                } catch (WindowManager.BadTokenException unused) {
                    Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                    return;

                }
        }
    }
}
