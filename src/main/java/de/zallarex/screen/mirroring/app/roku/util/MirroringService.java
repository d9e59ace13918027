/*
 * Keeps the device and Wi-Fi awake as a foreground service while mirroring runs. onStartCommand
 * creates and acquires a partial wake lock and a high-performance Wi-Fi lock, builds a
 * notification under id 11111 and sets MainActivityBase.isProjectionActive to true. If entering
 * the foreground fails on Android O or later, it records the failure, has the main activity stop
 * mirroring when an instance exists, and stops itself. onDestroy releases any held lock, leaves
 * the foreground and cancels the same notification id. The service cannot be bound.
 */
package de.zallarex.screen.mirroring.app.roku.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

import media.audio.PlatformApiHelper;

public class MirroringService extends Service {
    /**
     * The lock and manager fields are created lazily in onStartCommand and reused by later start
     * commands on the same instance; onDestroy releases the locks but does not null them.
     */
    public PowerManager.WakeLock wakeLock = null;
    public PowerManager powerManager = null;
    public WifiManager.WifiLock wifiLock = null;
    public WifiManager wifiManager = null;
    /**
     * Assigned on each start command and cleared in onDestroy after notification 11111 is
     * cancelled.
     */
    public NotificationManager notificationManager;

    public MirroringService() {
    }

    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through start
        // commands.
        return null;
    }

    public final void onDestroy() {
        // Locks are released only when held; releasing an unheld lock throws, and a lock can be
        // unheld because its acquire failed silently in onStartCommand.
        if(wakeLock!=null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if(wifiLock!=null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Passing true removes the foreground notification; cancelling id 11111 afterwards also
        // clears the copy posted with notify.
        stopForeground(true);
        if(notificationManager!=null) {
            notificationManager.cancel(11111);
            notificationManager = null;
        }
        super.onDestroy();
    }

    /**
     * The deprecation warnings come from Notification.Builder(Context) and the priority constants
     * used for older Android versions.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if(powerManager==null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        if(wakeLock==null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScreenMirroringApp:ScreenMirroringWakeLock");
        }

        if(wifiManager==null) {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        if(wifiLock==null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VtcWifiLock");
        }
        try {
            // Acquire is skipped when the lock is already held because both locks are
            // reference-counted by default, and a repeated start command would otherwise stack
            // acquisitions that the single release in onDestroy does not undo. Failures are
            // ignored so the notification is still posted.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch(Exception ignored) { }
        try {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch(Exception ignored) { }
        Notification notification = null;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package name is used as the channel id; creating a channel that already exists
            // on a later start command does not add a second one.
            String channelId = getApplicationContext().getPackageName();
            NotificationChannel channel = new NotificationChannel(channelId,
                    getResources().getString(R.string.foreground_service_description), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_stat_notify);

            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(getResources().getString(R.string.remote_mode_enabled));
            builder.setContentText(getResources().getString(R.string.remote_mode_status));

            Intent mirroringIntent = new Intent(this, MainActivity.class);
            // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
            // there and no flags are passed on earlier versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mirroringIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE);

            builder.setContentIntent(pendingIntent);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_SERVICE);
            notification = builder.build();
            try {
                // From Android 10 the foreground start goes through PlatformApiHelper; Android O
                // and P use the plain call with id 11111.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    PlatformApiHelper.startForegroundCompat(MirroringService.this, notification);
                } else {
                    startForeground(11111, notification);
                }
            } catch (Exception e) {
                // The toast appears only while the app is in the background and only when a
                // MainActivityBase instance exists to supply a context.
                if (MainActivityBase.isInBackground) {
                    if (MainActivityBase.instance != null) {
                        Toast.makeText(MainActivityBase.instance.getApplicationContext(),
                                getResources().getString(R.string.remote_mode_failed), Toast.LENGTH_LONG).show();
                    }
                }
                // The failure is always recorded, and mirroring is stopped only when an activity
                // instance exists. The service then stops itself (releasing its locks) instead of
                // going on to post the notification and set the flag again.
                FirebaseCrashlytics.getInstance().recordException(e);
                if (MainActivityBase.instance != null) {
                    MainActivityBase.instance.scheduleServerStop();
                    MainActivityBase.instance.stopMirroring();
                    MainActivityBase.instance.reportError("startKeepAwakeService() - " + e.getMessage(), e);
                    MainActivityBase.isProjectionActive = false;
                }
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        } else {
            // Below Android O there are no notification channels, so the framework builder is used
            // without one, and foreground is entered directly with no failure handling.
            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getResources().getString(R.string.remote_mode_enabled))
                    .setContentText(getResources().getString(R.string.remote_mode_status))
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE);
            notification = notificationBuilder.build();
            startForeground(11111, notification);
        }
        // Posting with the same id 11111 updates the foreground notification instead of adding
        // another one.
        notificationManager.notify(11111, notification);

        // Reached only after the foreground start succeeded; START_STICKY asks the system to
        // recreate the service if it is killed, and the intent, which may then be null, is not
        // used.
        MainActivityBase.isProjectionActive = true;
        return Service.START_STICKY;
    }
}
