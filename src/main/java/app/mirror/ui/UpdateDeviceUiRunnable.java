/*
 * Refreshes MainActivity after a device becomes ready, and is posted through runOnUiThread by
 * DeviceConnectionListener.onDeviceReady. It copies the connected device's model and friendly name
 * into the activity, swaps the picker for the main layout and sets the settings icon from
 * alternativeEnabled. It then shows a ready snackbar unless the overlay panel is visible.
 */
package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import app.core.Helpers;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

public final class UpdateDeviceUiRunnable implements Runnable {
    public final DeviceConnectionListener listener;

    public  UpdateDeviceUiRunnable(DeviceConnectionListener listener) {
        this.listener = listener;
    }


    @Override
    public final void run() {
        MainActivity activity = this.listener.activity;
        if (activity.alternativeEnabled) {
            activity.settingsIcon.setVisibility(View.GONE);
        } else {
            activity.settingsIcon.setVisibility(View.VISIBLE);
        }
        activity.showRatingDialog();
        // connectedDevice is read when this runs, not when it was posted, so it reflects any
        // change made in between.
        activity.receiverName = activity.connectedDevice.getModelName();
        activity.deviceName = activity.connectedDevice.getFriendlyName();
        activity.devicePickerLayout.setVisibility(View.GONE);
        activity.mainLayout.setVisibility(View.VISIBLE);
        // The icon visibility is set a second time by the same rule as the if-block above.
        activity.settingsIcon.setVisibility(activity.alternativeEnabled ? View.GONE : View.VISIBLE);
        // A visible overlay suppresses only the snackbar. The name fields and layouts have already
        // been updated by this point.
        if (activity.overlayPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        Snackbar createSnackbar = Snackbar.make(activity.topSnackbarAnchor, activity.getResources().getString(R.string.device_ready), Snackbar.LENGTH_LONG);
        createSnackbar.show();
        createSnackbar.setDuration(6000);
        View snackbarLayout = createSnackbar.getView();
        snackbarLayout.setBackgroundColor(activity.getResources().getColor(R.color.darker_14));
        Helpers.styleAndShow((TextView) snackbarLayout.findViewById(R.id.snackbar_text), -1, 5, createSnackbar);
    }

}
