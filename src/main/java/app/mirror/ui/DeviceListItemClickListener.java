/*
 * Decides what happens when the user picks a device from the list. Only kind 0 is handled. The
 * clicked item is sorted by its services, manufacturer, names and port, and the outcome is a
 * power-on request, a switch to the main layout, an unavailable dialog, a hand-off to another
 * installed app, or the share-to-browser fallback. Branches that end in no action, power-on or the
 * layout switch leave connectedDevice untouched. Every other branch sets it to null, so no device
 * stays selected.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.config.ServiceDescription;

import app.core.AppStatus;
import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Item click listener of the device list (kind 0).
 */
public final class DeviceListItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Any kind other than 0 makes onItemClick do nothing.
     */
    public final int kind;
    /**
     * Held as Object and cast per kind. Kind 0 casts it to MainActivity.
     */
    public final Object target;


    public DeviceListItemClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;

    }

    /**
     * Dispatches on kind. For kind 0 the target must be a MainActivity, or this throws
     * ClassCastException.
     */
    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        Intent launchIntentForPackage;
        switch (this.kind) {
            case 0:
                // The adapter item is cast to ConnectableDevice, so the list must hold devices. A
                // null item is handled below.
                ConnectableDevice connectableDevice = (ConnectableDevice) adapterView.getItemAtPosition(i);
                MainActivity mainActivity = (MainActivity) this.target;
                // Any manual pick clears allowStartWithoutConnection, even when the clicked position holds no
                // device.
                mainActivity.allowStartWithoutConnection = false;
                // A null item ends handling here. No dialog is shown and only that flag has
                // changed.
                if (connectableDevice != null) {
                    String modelName = connectableDevice.getModelName();
                    // Devices that have a service under this name take the first path. If such a
                    // device is already connected, nothing further happens.
                    if (connectableDevice.getServiceByName("Roku") != null) {
                        if (!connectableDevice.isConnected()) {
                            // Matching is case-insensitive through toLowerCase, and some
                            // substrings are checked against the model name only, others also
                            // against the friendly name. For example, a friendly name containing
                            // "Sky Ticket" matches, while a friendly name with just "Sky" does
                            // not, because "sky" alone is tested only on the model name. Any match
                            // opens the unavailable dialog.
                            if (!connectableDevice.getModelName().toLowerCase().contains("now tv") && !connectableDevice.getFriendlyName().toLowerCase().contains("now tv") && !connectableDevice.getModelName().toLowerCase().contains("tvolution") && !connectableDevice.getModelName().toLowerCase().contains("telstra") && !connectableDevice.getFriendlyName().toLowerCase().contains("telstra") && !connectableDevice.getModelName().toLowerCase().contains("sky") && !connectableDevice.getFriendlyName().toLowerCase().contains("sky ticket")) {
                                // With alternativeEnabled the layouts are switched and no power-on
                                // is sent. Otherwise power-on is sent only when the RokuService
                                // capability exists, and PowerOnResponseListener carries the flow
                                // on. Without the capability nothing happens.
                                if (mainActivity.alternativeEnabled) {
                                    mainActivity.devicePickerLayout.setVisibility(View.GONE);
                                    mainActivity.mainLayout.setVisibility(View.VISIBLE);
                                } else if (connectableDevice.getCapability(RokuService.class) != null) {
                                    connectableDevice.getCapability(RokuService.class).sendPowerOn(new PowerOnResponseListener(mainActivity, connectableDevice));
                                }
                            } else {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                                    // String.format inserts the model name read before the checks
                                    // into the unavailable message.
                                    builder.setTitle(mainActivity.getResources().getString(R.string.title_unavailable)).setMessage(String.format(mainActivity
                                                 .getResources().getString(R.string.is_unavailable_), modelName)).setCancelable(true).setPositiveButton(mainActivity.getResources().getString(R.string.ok), new CloseDialogClickListener(9));
                                    builder.create().show();
                                } catch (WindowManager.BadTokenException unused) {
                                    Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                                }
                                mainActivity.connectedDevice = null;
                            }
                        }
                    } else {
                        // Non-Roku devices are routed by their DIAL service description. Without
                        // DIAL or without a description, shareToBrowserApp(null) is the fallback.
                        DeviceService serviceByName = connectableDevice.getServiceByName("DIAL");
                        if (serviceByName != null) {
                            ServiceDescription serviceDescription = serviceByName.getServiceDescription();
                            if (serviceDescription != null) {
                                String manufacturer = serviceDescription.getManufacturer();
                                // This narrower test, which needs both the manufacturer substring
                                // and a model number starting "AEO", is tried before the broader
                                // one below, though both lead to the same calls.
                                if (manufacturer != null && manufacturer.toLowerCase().contains("amazon") && connectableDevice.getModelNumber() != null && connectableDevice.getModelNumber().startsWith("AEO")) {
                                    // When AppStatus.isKindleOrMicrosoftDevice() is true,
                                    // switchToProApp is used in place of showFireTvDialog.
                                    if (AppStatus.isKindleOrMicrosoftDevice()) {
                                        mainActivity.switchToProApp();
                                    } else {
                                        mainActivity.showFireTvDialog();
                                    }
                                    mainActivity.connectedDevice = null;
                                } else if ((manufacturer != null && manufacturer.toLowerCase().contains("amazon")) || (connectableDevice.getModelNumber() != null && connectableDevice.getModelNumber().startsWith("AFT")) || ((connectableDevice.getFriendlyName() != null && connectableDevice.getFriendlyName().toLowerCase().equals("amazondevice")) || serviceDescription.getPort() == 60000)) {
                                    if (AppStatus.isKindleOrMicrosoftDevice()) {
                                        mainActivity.switchToProApp();
                                    } else {
                                        mainActivity.showFireTvDialog();
                                    }
                                    mainActivity.connectedDevice = null;
                                } else if ((manufacturer != null && manufacturer.toLowerCase().contains("google")) || (manufacturer != null && manufacturer.toLowerCase().contains("xiaomi")) || (connectableDevice.getModelName() != null && connectableDevice.getModelName().toLowerCase().contains("android tv")) || (connectableDevice.getFriendlyName() != null && connectableDevice.getFriendlyName().toLowerCase().contains("android tv")) || serviceDescription.getPort() == 8008 || serviceDescription.getPort() == 8009) {
                                    PackageManager packageManager = mainActivity.getPackageManager();
                                    // The first package is preferred, and the second is tried only
                                    // when the first has no launch intent. If neither has one, the
                                    // install dialog is shown instead of the launch dialog.
                                    Intent launchIntentForPackage2 = packageManager.getLaunchIntentForPackage("de.zallarex.screen.mirroring.app.chromecast.pro");
                                    if (launchIntentForPackage2 != null) {
                                        launchIntentForPackage = launchIntentForPackage2;
                                    } else {
                                        launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage("de.zallarex.screen.mirroring.app.chromecast");
                                    }
                                    if (launchIntentForPackage != null) {
                                        try {
                                            AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivityBase.appContext);
                                            builder2.setTitle(mainActivity.getResources().getString(R.string.use_other_mirror_app)).setMessage(mainActivity.getResources().getString(R.string.proceed_with_other_mirror_app)).setCancelable(true).setPositiveButton(mainActivity.getResources().getString(R.string.launch), new ActionClickListener(mainActivity, launchIntentForPackage, 1));
                                            builder2.create().show();
                                        } catch (WindowManager.BadTokenException unused2) {
                                            Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                                        }
                                    } else {
                                        try {
                                            AlertDialog.Builder builder3 = new AlertDialog.Builder(MainActivityBase.appContext);
                                            builder3.setTitle(mainActivity.getResources().getString(R.string.use_other_mirror_app)).setMessage(mainActivity.getResources().getString(R.string.install_other_mirror_app)).setCancelable(true).setPositiveButton(mainActivity.getResources().getString(R.string.install), new RateAppClickListener(mainActivity, 1));
                                            builder3.create().show();
                                        } catch (WindowManager.BadTokenException unused3) {
                                            Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                                        }
                                    }
                                    mainActivity.connectedDevice = null;
                                } else {
                                    // Devices with a description that matches none of the groups
                                    // get the same fallback as devices without DIAL or without a
                                    // description.
                                    mainActivity.shareToBrowserApp(null);
                                    mainActivity.connectedDevice = null;
                                }
                            } else {
                                mainActivity.shareToBrowserApp(null);
                                mainActivity.connectedDevice = null;
                            }
                        } else {
                            mainActivity.shareToBrowserApp(null);
                            mainActivity.connectedDevice = null;
                        }
                    }
                }
                // Kinds other than 0 have no case, so the switch does nothing for them.
                break;
        }
    }

}
