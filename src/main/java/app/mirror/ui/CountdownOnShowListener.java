package app.mirror.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * When the dialog shows, one button is disabled and a ButtonCountdownTimer is started that
 * re-enables it. Mode 0 locks the positive button for 20 s. Any other mode locks the negative button
 * for 9 s.
 */
public final class CountdownOnShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final Object owner;

    public CountdownOnShowListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                Button button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                // The text is read before the timer rewrites it, so onFinish can restore the
                // original label.
                CharSequence text = button.getText();
                button.setEnabled(false);
                new ButtonCountdownTimer(this, button, text, dialogInterface).start();
                return;
            default:
                Button button2 = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                CharSequence text2 = button2.getText();
                button2.setEnabled(false);
                new ButtonCountdownTimer(this, button2, text2, dialogInterface, (byte) 0).start();
                return;
        }
    }
}
