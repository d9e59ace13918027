package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.internal.ads.a_2;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Posted to the UI thread from DeviceConnectionListener.onDeviceReady. It shows the control panels
 * and the device-ready snackbar.
 */
public final class UpdateDeviceUiRunnable implements Runnable {
    public final DeviceConnectionListener listener;

    public  UpdateDeviceUiRunnable(DeviceConnectionListener listener) {
        this.listener = listener;
    }


    @Override
    public final void run() {
        MainActivity activity = this.listener.activity;
        if (activity.alternativeMode) {
            activity.controlPanel.setVisibility(View.GONE);
        } else {
            activity.controlPanel.setVisibility(View.VISIBLE);
        }
        activity.maybeShowRating();
        // connectedDevice must be non-null here. onDeviceReady checks this before posting.
        activity.receiverModel = activity.connectedDevice.getModelName();
        activity.receiverName = activity.connectedDevice.getFriendlyName();
        activity.deviceListPanel.setVisibility(View.GONE);
        activity.homePanel.setVisibility(View.VISIBLE);
        activity.controlPanel.setVisibility(View.VISIBLE);
        // While overlayPanel is visible, the snackbar is skipped, but the panel changes above
        // still take effect.
        if (activity.overlayPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        Snackbar createSnackbar = Snackbar.g(activity.rootView, activity.getResources().getString(R.string.device_ready));
        createSnackbar.i();
        createSnackbar.e = 6000;
        View snackbarLayout = createSnackbar.c;
        snackbarLayout.setBackgroundColor(activity.getResources().getColor(R.color.darker_14));
        a_2.q((TextView) snackbarLayout.findViewById(R.id.snackbar_text), -1, 5, createSnackbar);
    }

}
