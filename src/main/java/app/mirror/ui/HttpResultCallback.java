/*
 * Turns the result of an OkHttp request into app reactions, posting UI work through
 * activity.runOnUiThread because OkHttp delivers callbacks off the main thread. On failure, modes
 * 0 and 1 show a snackbar and cancel the call, while the default mode ignores the failure. On a
 * response, mode 0 splits success from everything else, and mode 1 picks a DeviceActionRunnable by
 * status code. The default mode sends HOME on success and reports either outcome through
 * ReconnectPromptRunnable.
 */
package app.mirror.ui;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.RokuService;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

import java.io.IOException;

import app.tasks.TaggedRunnable;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp callback whose reaction is chosen by {@code mode}; in the default
 * mode a successful response also sends HOME to the Roku device.
 */
public final class HttpResultCallback implements Callback {
    public final int mode;
    public final MainActivity activity;
    public final ConnectableDevice device;

    public HttpResultCallback(MainActivity activity, ConnectableDevice device, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.device = device;
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call call, IOException iOException) {
        switch (this.mode) {
            case 0:
                MainActivityHintSnackbar snackbar = new MainActivityHintSnackbar(this);
                this.activity.runOnUiThread(snackbar);
                call.cancel();
                return;
            case 1:
                ShowConnectSnackbarRunnable runnable = new ShowConnectSnackbarRunnable(this);
                this.activity.runOnUiThread(runnable);
                call.cancel();
                return;
            default:
                return;
        }
    }

    @Override // okhttp3.Callback
    public final void onResponse(Call call, Response response) {
        switch (this.mode) {
            case 0:
                if (response.isSuccessful()) {
                    // A 2xx response posts TaggedRunnable tag 20; any other status shows the same
                    // hint snackbar as a failure.
                    this.activity.runOnUiThread(new TaggedRunnable(this, 20));
                    return;
                } else {
                    this.activity.runOnUiThread(new MainActivityHintSnackbar(this));
                    call.cancel();
                    return;
                }
            case 1:
                if (response.isSuccessful()) {
                    // Status codes map to DeviceActionRunnable modes: any 2xx gives 0, 401 gives
                    // 1, 403 gives 2, and 404 gives 3. A 500 matches none, so nothing is posted
                    // and the call is not cancelled.
                    this.activity.runOnUiThread(new DeviceActionRunnable(this, 0));
                    return;
                } else if (response.code() == 401) {
                    this.activity.runOnUiThread(new DeviceActionRunnable(this, 1));
                    return;
                } else if (response.code() == 403) {
                    this.activity.runOnUiThread(new DeviceActionRunnable(this, 2));
                    return;
                } else if (response.code() == 404) {
                    this.activity.runOnUiThread(new DeviceActionRunnable(this, 3));
                    return;
                } else {
                    return;
                }
            default:
                if (response.isSuccessful()) {
                    ConnectableDevice connectableDevice = this.device;
                    // sendHome runs directly on the callback thread before the prompt is posted; a
                    // device without the Roku capability skips it but still gets
                    // ReconnectPromptRunnable 0.
                    if (!(connectableDevice.getCapability(RokuService.class) == null)) {
                        connectableDevice.getCapability(RokuService.class).sendHome();
                    }
                    this.activity.runOnUiThread(new ReconnectPromptRunnable(this, 0));
                    return;
                }
                // Any non-2xx status, for example 401, leads to ReconnectPromptRunnable mode 1
                // without sending HOME.
                this.activity.runOnUiThread(new ReconnectPromptRunnable(this, 1));
                return;
        }
    }
}
