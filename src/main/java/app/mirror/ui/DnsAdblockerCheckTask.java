/*
 * Detects DNS-level ad blocking off the UI thread by resolving an ad-serving host and a general
 * host. When blocking is found, it logs a dns_adblocker analytics event and, if the activity is
 * not paused, asks it for a popup through DialogUpdateRunnable. The task result is always null.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.os.AsyncTask;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class DnsAdblockerCheckTask extends AsyncTask {
    public final MainActivityBase activity;

    public DnsAdblockerCheckTask(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public Object doInBackground(Object[] params) {
        String[] hostsToCheck = (String[]) params;
        boolean validResponse = false;

        InetAddress googleAddress = null;
        boolean adServerDns = false;
        try {
            googleAddress = InetAddress.getByName("googleads.g.doubleclick.net");
            adServerDns = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            InetAddress.getByName("google.com");
            validResponse = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // If neither host resolves, the device is treated as offline and nothing is reported.
        if (validResponse || adServerDns) {
            if (!adServerDns && validResponse || (googleAddress != null && "0.0.0.0".equals(googleAddress.getHostAddress()))) {
                FirebaseAnalytics analytics = this.activity.analytics;
                if (analytics != null) {
                    analytics.logEvent("dns_adblocker", null);
                }

                if (!this.activity.isPaused){
                    this.activity.runOnUiThread(new DialogUpdateRunnable(this, 1));
                }

            }
        }

        return null;
    }
}
