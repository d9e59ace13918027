/*
 * Dispatches clicks from the main screen's views to actions on the hosting MainActivityBase,
 * picking the action by the integer code fixed when the listener is built. The codes cover moving
 * between intro pages with matching analytics events, starting purchase flows tagged by a source
 * string, opening other apps or store pages, and connecting or disconnecting the receiver.
 * Outbound links try a dedicated app intent first, then a browser URL, and finally show an error
 * dialog. The listener keeps no state of its own: every value it reads or changes lives on the
 * host or in its shared preferences editor.
 */
package app.mirror.ui;

import android.content.pm.ActivityInfo;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.RokuService;

import app.core.AppStatus;
import app.tasks.TaggedRunnable;
import de.zallarex.screen.mirroring.app.roku.AboutActivity;
import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

public final class IntroClickListener implements View.OnClickListener
{
    /**
     * Selects the branch of onClick. A code without its own case falls to the default branch,
     * which starts the restore-purchase flow.
     */
    public final int action;
    public final MainActivityBase host;

    public IntroClickListener(MainActivityBase host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        final MainActivityBase host = this.host;
        switch (this.action) {
            // Each purchase code sets purchaseSource before calling handlePurchaseRequest(false),
            // so the flow can tell where it was started. Only the default branch passes true,
            // together with the source "restore".
            case 0: {
                host.purchaseSource = "intro_5";
                host.handlePurchaseRequest(false);
                break;
            }
            case 1: {
                // Code 1 closes the whole intro. It hides the intro and rotate layouts and logs
                // closed page 6.
                host.introLayout.setVisibility(View.GONE);
                host.rotateLayout.setVisibility(View.GONE);
                if (host.analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("appintroPageClosed", 6);
                    host.analytics.logEvent("appintro_android", bundle);
                }

                // The editor can be null. In that case showIntroDone is not stored and the intro
                // is not marked as done. commit writes synchronously, so the flag is on disk
                // before the following steps run.
                SharedPreferences.Editor editor = host.prefsEditor;
                if (editor != null) {
                    editor.putBoolean("showIntroDone", true);
                    host.prefsEditor.commit();
                }

                // Phones only: the sensor orientation is requested once the intro is dismissed,
                // and tablets keep their current setting.
                if (!MainActivityBase.isTablet) {
                    MainActivityBase.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

                // Without HD, a banner loads and, one second later, the task tagged 29 runs. The
                // cast assumes the host is a MainActivity and would throw a ClassCastException for
                // any other MainActivityBase.
                if (!host.isHdEnabled) {
                    MainActivity mac = (MainActivity)host;
                    mac.runOnUiThread(new BannerLoader(mac));
                }

                if (!host.isHdEnabled) {
                    // A Handler built without arguments posts to the looper of the current thread,
                    // which is the UI thread during a click.
                    new Handler().postDelayed(new TaggedRunnable(this, 29), 1000);
                }
                break;
            }
            case 2: {
                Uri uriMarket = Uri.parse("market://details?id=" + MainActivityBase.appContext.getPackageName());

                Intent intentMarket = new Intent(Intent.ACTION_VIEW, uriMarket);
                intentMarket.setPackage("com.android.vending");
                // NO_HISTORY keeps the store out of this app's back stack. MULTIPLE_TASK with
                // NEW_DOCUMENT opens it as a separate task.
                intentMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try {
                    host.startActivity(intentMarket);
                } catch (ActivityNotFoundException excMarket) {
                    Uri uriPlayStore = Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivityBase.appContext.getPackageName());

                    try {
                        host.startActivity(new Intent(Intent.ACTION_VIEW, uriPlayStore));
                    } catch (ActivityNotFoundException excPlay) {
                        try {
                            // appContext is the main activity, so the dialog shows; a
                            // BadTokenException (window gone) is only logged.
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivityBase.appContext);
                            // Choice 15 reaches the default branch of DialogClickListener, so OK
                            // does nothing beyond closing the dialog.
                            alert.setTitle(host.getResources().getString(R.string.errorOpeningGooglePlay_headline)).setMessage(host.getResources().getString(R.string.errorOpeningGooglePlay_message)).setCancelable(true).setPositiveButton(host.getResources().getString(R.string.ok), new DialogClickListener(15));
                            alert.create().show();
                        } catch (WindowManager.BadTokenException exc) {
                            Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                        }
                    }
                }
                break;
            }
            case 3: {
                host.purchaseSource = "deal";
                host.handlePurchaseRequest(false);
                break;
            }
            case 4: {
                // We are already on the UI thread, so runOnUiThread runs the task at once, before
                // the footer is hidden and the app-open ad is loaded.
                host.runOnUiThread(new MirrorTaskRunnable(host, 2));

                host.footerLayout.setVisibility(View.GONE);
                host.loadAppOpenAd();
                break;
            }
            // Codes 5, 6 and 7 share the same action and open the QR scanner's store page.
            case 5: {
                host.openQrScannerStore();
                break;
            }
            case 6: {
                host.openQrScannerStore();
                break;
            }
            case 7: {
                host.openQrScannerStore();
                break;
            }
            case 8: {
                // Code 8 leaves intro page 1, and the next page depends on isHdEnabled. With HD,
                // page 3 opens and is logged as opened page 5. Without HD, page 2 opens and is
                // logged as 2.
                host.introPage1Layout.setVisibility(View.GONE);
                if (host.analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("appintroPageClosed", 1);
                    host.analytics.logEvent("appintro_android", bundle);
                }

                if (host.isHdEnabled) {
                    host.introPage3Layout.setVisibility(View.VISIBLE);
                    if (host.analytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("appintroPageOpened", 5);
                        host.analytics.logEvent("appintro_android", bundle);
                    }
                } else {
                    host.introPage2Layout.setVisibility(View.VISIBLE);
                    if (host.analytics != null) {
                        Bundle bundle2 = new Bundle();
                        bundle2.putInt("appintroPageOpened", 2);
                        host.analytics.logEvent("appintro_android", bundle2);
                    }
                }
                break;
            }
            case 9: {
                host.purchaseSource = "intro_2";
                host.handlePurchaseRequest(false);
                break;
            }
            case 10: {
                // The branch acts only while castingLayout is GONE. If the casting panel is
                // showing, a back press closes it. While casting, only the status panels are
                // refreshed. Otherwise the casting panel is shown and the other five panels are
                // hidden.
                if (host.castingLayout.getVisibility() != View.VISIBLE && host.castingLayout.getVisibility() == View.GONE) {
                    if (host.castingPanel.getVisibility() == View.VISIBLE) {
                        host.onBackPressed();
                    } else if (host.casting) {
                        host.updateStatusPanels();
                    } else {
                        host.castingPanel.setVisibility(View.VISIBLE);
                        host.navPanel.setVisibility(View.GONE);
                        host.connectedLayout.setVisibility(View.GONE);
                        host.castingLayout.setVisibility(View.GONE);
                        host.castAppLayout.setVisibility(View.GONE);
                        host.upgradeLayout.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 11: {
                host.showSupportDialog();
                break;
            }
            case 12: {
                // The about screen opens without a transition animation.
                Intent aboutIntent = new Intent(MainActivityBase.appContext, AboutActivity.class);
                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                host.startActivity(aboutIntent);
                break;
            }
            case 13: {
                if (host.analytics != null) {
                    Bundle bundle = new Bundle();
                    // The device value is built as manufacturer, then " / ", then model, with the
                    // StringBuilder completed inside Helpers.putDevice.
                    app.core.Helpers.putDevice(new StringBuilder().append(Build.MANUFACTURER).append(" / "), Build.MODEL, bundle, "device");
                    // getInstance is called only for its effect before the static get_system_info,
                    // and its return value is discarded.
                    AppStatus.getInstance(MainActivityBase.appContext);
                    bundle.putString("android_os", AppStatus.get_system_info());
                    host.analytics.logEvent("shared_from_app", bundle);
                }

                // Code 13 shares the app's public store URL as plain text through the system
                // chooser. The analytics event is logged before the chooser opens.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                String appName = MainActivityBase.appContext.getPackageName();
                String url = "http://play.google.com/store/apps/details?id=" + appName;

                String message = "Screen Mirroring - Mirror your screen to any device";
                String message2 = "Download the app:\n" + url + "\n\n" + "Get more information on https://vendor.example";

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, message);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message2);
                host.startActivity(Intent.createChooser(sendIntent, "Share via"));
                break;
            }
            case 14: {
                // Code 14 leaves intro page 2. With HD, page 3 opens (logged as 5) and
                // extraPageLayout is hidden. Without HD, page 4 opens (logged as 4).
                host.introPage2Layout.setVisibility(View.GONE);
                if (host.analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("appintroPageClosed", 2);
                    host.analytics.logEvent("appintro_android", bundle);
                }

                if (host.isHdEnabled) {
                    host.introPage3Layout.setVisibility(View.VISIBLE);
                    if (host.analytics != null) {
                        Bundle bundle2 = new Bundle();
                        bundle2.putInt("appintroPageOpened", 5);
                        host.analytics.logEvent("appintro_android", bundle2);
                    }

                    host.extraPageLayout.setVisibility(View.GONE);
                } else {
                    host.introPage4Layout.setVisibility(View.VISIBLE);
                    if (host.analytics != null) {
                        Bundle bundle3 = new Bundle();
                        bundle3.putInt("appintroPageOpened", 4);
                        host.analytics.logEvent("appintro_android", bundle3);
                    }
                }
                break;
            }
            case 15: {
                // getLaunchIntentForPackage returns null for a package that is not installed. The
                // first package is tried, then the second. If neither is installed, castAppLayout
                // replaces connectedLayout.
                PackageManager pm1 = host.getPackageManager();
                Intent i1 = pm1.getLaunchIntentForPackage("de.zallarex.video.tv.cast.browser.roku.pro");
                if (i1 != null) {
                    host.startActivity(i1);
                } else {
                    PackageManager pm2 = host.getPackageManager();
                    Intent i2 = pm2.getLaunchIntentForPackage("de.zallarex.video.tv.cast.browser.roku");
                    if (i2 != null) {
                        host.startActivity(i2);
                    } else {
                        host.castAppLayout.setVisibility(View.VISIBLE);
                        host.connectedLayout.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 17: {
                // Code 17 swaps the connected panel for the upgrade panel.
                host.upgradeLayout.setVisibility(View.VISIBLE);
                host.connectedLayout.setVisibility(View.GONE);
                break;
            }
            case 18: {
                // ytSubscribed is committed before any intent is tried, so it stays true even when
                // nothing can open the channel.
                host.prefsEditor.putBoolean("ytSubscribed", true);
                host.prefsEditor.commit();

                Intent ytAppIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000"));
                // Pinning the package limits the first intent to the YouTube app. The unpinned
                // copy below lets any browser handle the same URL.
                ytAppIntent.setPackage("com.google.android.youtube");

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000"));
                try {
                    MainActivityBase.appContext.startActivity(ytAppIntent);
                } catch (ActivityNotFoundException exc) {
                    try {
                        MainActivityBase.appContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                            builder.setTitle(host.getResources().getString(R.string.errorOpeningGooglePlay_headline))
                                    .setMessage(host.getResources().getString(R.string.errorOpeningGooglePlay_message))
                                    .setCancelable(true).setPositiveButton(host.getResources().getString(R.string.ok),
                                    new CloseDialogClickListener(2));
                            final AlertDialog alert = builder.create();
                            alert.show();
                        } catch (WindowManager.BadTokenException exc2) {
                            Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                        }
                    }
                }
                break;
            }
            case 19: {
                // Codes 19 and 20 both open the manual IP entry dialog.
                MainActivityBase.showIpEntryDialog(host);
                break;
            }
            case 20: {
                MainActivityBase.showIpEntryDialog(host);
                break;
            }
            case 21: {
                host.showSupportDialog();
                break;
            }
            case 23: {
                // Code 23 clears the receiver identity first, whichever path follows.
                host.receiverIp = "";
                host.receiverName = "Unknown";
                host.deviceName = "Unknown";
                // A set skipDisconnect flag is consumed here. The device reference is dropped
                // without calling disconnect or closing anything on it.
                if (host.skipDisconnect) {
                    host.skipDisconnect = false;
                    host.connectedDevice = null;
                } else {
                    ConnectableDevice device = host.connectedDevice;
                    if (device != null) {
                        // While mirroring, mirroring stops and the server stop is scheduled.
                        // Otherwise, the app running on the Roku device is closed, but only when
                        // the device has a RokuService capability and a launch session exists.
                        if (host.casting) {
                            host.stopMirroring();
                            host.scheduleServerStop();
                        } else if (device.getCapability(RokuService.class) != null && host.launchSession != null) {
                            host.connectedDevice.getCapability(RokuService.class).closeApp(host.launchSession, new EmptyResponseListener(0));
                        }

                        // The host's listener is removed before disconnect, so the host is not
                        // called back about this disconnect.
                        host.connectedDevice.removeListener(host.deviceListener);
                        host.connectedDevice.disconnect();
                        host.connectedDevice = null;
                    }
                }

                // Every path, including the skipped disconnect and the no-device case, ends by
                // refreshing the status panels.
                host.updateStatusPanels();
                break;
            }
            case 16: {
                // Code 16 hands off to the remote control app through a static helper.
                MainActivityBase.openRemoteControlApp(host);
                break;
            }
            case 25: {
                // Code 25 stops mirroring and counts one more use. For example, usesCount 4
                // becomes 5 both in memory and in preferences. The pre-increment makes the stored
                // value equal the updated field.
                host.stopMirroring();
                host.scheduleServerStop();

                int usesNew = ++host.usesCount;
                host.prefsEditor.putInt("usesCount", usesNew);
                host.prefsEditor.commit();
                break;
            }
            case 24: {
                // When notification permission is already granted, the notify button's listener is
                // replaced by pendingClickListener. Otherwise POST_NOTIFICATIONS is requested with
                // code 31, and the button keeps its current listener.
                host.titleText.setText(host.getResources().getString(R.string.lockscreen_notification));
                if (AppStatus.hasNotificationPermission()) {
                    host.notifyButton.setOnClickListener(host.pendingClickListener);
                } else {
                    host.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 31);
                }
                break;
            }
            case 22: {
                // From API 29 the internet connectivity settings panel opens. Older versions open
                // the full Wi-Fi settings screen. Both return to the activity with request code 0.
                if (Build.VERSION.SDK_INT >= 29) {
                    host.startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 0);
                } else {
                    host.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                }
                break;
            }
            case 26: {
                String referrer;
                String appName = "de.zallarex.video.tv.cast.browser.roku.pro";
                if (host.isHdEnabled) {
                    referrer = "&referrer=utm_source%3D2k-mir-r-p-vtc-r-p";
                } else {
                    referrer = "&referrer=utm_source%3D2k-mir-r-f-vtc-r-p";
                }

                Uri uriMarket = Uri.parse("market://details?id=" + appName + referrer);
                Intent intentMarket = new Intent(Intent.ACTION_VIEW, uriMarket);
                intentMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try {
                    host.startActivity(intentMarket);
                } catch (ActivityNotFoundException excMarket) {
                    Uri uriPlayStore = Uri.parse("http://play.google.com/store/apps/details?id=" + appName + referrer);

                    try {
                        host.startActivity(new Intent(Intent.ACTION_VIEW, uriPlayStore));
                    } catch (ActivityNotFoundException excPlay) {
                        try {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivityBase.appContext);
                            alert.setTitle(host.getResources().getString(R.string.errorOpeningGooglePlay_headline)).setMessage(host.getResources().getString(R.string.errorOpeningGooglePlay_message)).setCancelable(true).setPositiveButton(host.getResources().getString(R.string.ok), new CloseDialogClickListener(3));
                            alert.create().show();
                        } catch (WindowManager.BadTokenException exc) {
                            Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                        }
                    }
                }
                break;
            }
            case 27: {
                // Code 27 tries the vnd.youtube scheme for the YouTube app, then the web watch
                // URL, and finally the error dialog.
                String videoId = "XXXXXXXXXXX";
                Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));

                try {
                    MainActivityBase.appContext.startActivity(intentApp);
                } catch (ActivityNotFoundException ex) {
                    try {
                        MainActivityBase.appContext.startActivity(intent);
                    } catch (ActivityNotFoundException ex2) {
                        try {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivityBase.appContext);
                            alert.setTitle(host.getResources().getString(R.string.errorOpeningGooglePlay_headline)).setMessage(host.getResources().getString(R.string.errorOpeningGooglePlay_message)).setCancelable(true).setPositiveButton(host.getResources().getString(R.string.ok), new CloseDialogClickListener(4));
                            alert.create().show();
                        } catch (WindowManager.BadTokenException exc) {
                            Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                        }
                    }
                }
                break;
            }
            case 28: {
                // Code 28 is the purchase started from the upgrade layout.
                host.purchaseSource = "layout_upgrade";
                host.handlePurchaseRequest(false);
                break;
            }
            default: {
                // Any code without its own case lands here; for example, action 30 starts a
                // restore. The cast requires the host to be a MainActivity.
                MainActivity activity = (MainActivity)host;
                activity.purchaseSource = "restore";
                activity.handlePurchaseRequest(true);
                break;
            }
        }
    }
}
