/*
 * Drives the countdown label on a dialog button that CountdownOnShowListener has disabled, ticking
 * every 100 ms. The constructor used fixes the mode: the four-argument form runs 20 s in mode 0,
 * and the form with the extra byte runs 9 s in mode 1. On finish it follows owner back to an
 * activity and re-enables the button only while the dialog is still showing and that activity is
 * neither finishing nor destroyed. Otherwise the button stays disabled with its plain label.
 */
package app.mirror.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Counts down on a dialog button, showing "label (n)" on each tick and restoring the plain label
 * at the end. Mode 0 lasts 20 s and its owner chain leads to an ActionClickListener. Mode 1 lasts
 * 9 s and leads to a MirrorTaskRunnable.
 */
public final class ButtonCountdownTimer extends CountDownTimer {
    /**
     * Always 0 or 1, set by whichever constructor runs.
     */
    public final int mode;
    public final DialogInterface.OnShowListener owner;
    public final Button button;
    /**
     * Button text captured before the countdown began, used as the prefix on each tick and
     * restored on finish.
     */
    public final CharSequence label;
    public final DialogInterface dialog;

    public ButtonCountdownTimer(CountdownOnShowListener owner, Button button, CharSequence label, DialogInterface dialog, byte b) {
        // 9000 ms total with a 100 ms interval; this is the form CountdownOnShowListener uses for
        // the negative button.
        super(9000, 100);
        this.mode = 1;
        this.owner = owner;
        this.button = button;
        this.label = label;
        this.dialog = dialog;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        // Re-enable the button once the countdown ends, if the dialog is still shown
        switch (this.mode) {
            case 0:
                // In mode 0 the owner's owner is the ActionClickListener that built the dialog,
                // and its target is the MainActivity checked below.
                ActionClickListener actionClickListener = (ActionClickListener) ((CountdownOnShowListener) this.owner).owner;
                if (((AlertDialog) this.dialog).isShowing()) {
                    MainActivity mainActivity = (MainActivity) actionClickListener.target;
                    if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                        Button button = this.button;
                        button.setEnabled(true);
                        button.setText(this.label);
                        return;
                    }
                    return;
                }
                return;
            default:
                CountdownOnShowListener countdownOnShowListener = (CountdownOnShowListener) this.owner;
                // Same guard as mode 0, but the activity comes from the MirrorTaskRunnable that
                // owns the CountdownOnShowListener.
                if (!((AlertDialog) this.dialog).isShowing() || ((MirrorTaskRunnable) countdownOnShowListener.owner).activity.isFinishing() || ((MirrorTaskRunnable) countdownOnShowListener.owner).activity.isDestroyed()) {
                    return;
                }
                Button button2 = this.button;
                button2.setEnabled(true);
                button2.setText(this.label);
                return;
        }
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long millisUntilFinished) {
        switch (this.mode) {
            case 0:
                Button button = this.button;
                Locale locale = Locale.getDefault();
                Object[] args = new Object[2];
                args[0] = this.label;
                // toSeconds truncates, so adding 1 keeps the label from showing 0. For example,
                // 19950 ms left gives 19 and shows "label (20)", and 900 ms left gives 0 and shows
                // "label (1)".
                args[1] = Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1);
                button.setText(String.format(locale, "%s (%d)", args));
                return;
            default:
                Button button2 = this.button;
                Locale locale2 = Locale.getDefault();
                Object[] args2 = new Object[2];
                args2[0] = this.label;
                args2[1] = Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1);
                button2.setText(String.format(locale2, "%s (%d)", args2));
                return;
        }
    }

    public ButtonCountdownTimer(CountdownOnShowListener owner, Button button, CharSequence label, DialogInterface dialog) {
        // 20000 ms total with a 100 ms interval; CountdownOnShowListener mode 0 uses this form for
        // the positive button.
        super(20000, 100);
        this.mode = 0;
        this.owner = owner;
        this.button = button;
        this.label = label;
        this.dialog = dialog;
    }
}
