/*
 * Handles a dialog button press according to the choice code fixed at construction. Choice 14
 * requests the camera permission through the shared MainActivityBase instance, and every other
 * code leaves the press to the dialog's own dismissal.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
    public final int choice;

    public DialogClickListener(int choice) {
        this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int value) {
        switch (this.choice) {
            case 14: {
                // The activity's permission result callback receives this request under code 29.
                ActivityCompat.requestPermissions(MainActivityBase.instance, new String[]{ Manifest.permission.CAMERA }, 29);
                break;
            }
            default:
                break;
        }
    }
}
