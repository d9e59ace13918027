/*
 * Keeps the app's connectivity and device facts in static fields and one shared instance, and
 * turns them into checks, text summaries and one-time warning dialogs. init (getInstance) must run
 * first: it stores the context, starts two IpAddressFetcher tasks that fill publicIp and
 * countryCode, and caches the ConnectivityManager that every network method reads without a null
 * check. refreshConnectionState and checkVpnConnection set the instance flags (connected,
 * wifiConnected, ethernetConnected, hotspotEnabled, vpnActive), and getIpAddress and
 * getNetworkStatusSummary then branch on those flags. Each dialog method checks its *Shown flag,
 * so a warning is not shown again while that flag stays set.
 */
package app.core;

import de.zallarex.screen.mirroring.app.roku.R;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.mirror.ui.ActionClickListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

public final class AppStatus {
    /**
     * The one shared instance. Its boolean fields hold the result of the last refresh and the
     * dialog flags, so every caller reading them sees the same state.
     */
    public static final AppStatus INSTANCE;
    /**
     * Started by getInstance with argument 1. While it is non-null, getInstance never starts a
     * second one, even if publicIp is still empty.
     */
    public static IpAddressFetcher ipTask;
    /**
     * Written by refreshConnectionState, which clears it first. It becomes true when the hotspot
     * is on or when one of the network branches accepts a link.
     */
    public boolean connected;

    public boolean wifiConnected;
    /**
     * Only one of wifiConnected and ethernetConnected can be true after a refresh, because
     * refreshConnectionState tests the networks in an else-if chain.
     */
    public boolean ethernetConnected;
    /**
     * Set from the reflective call in refreshConnectionState, and never cleared before that call.
     * If the lookup or the invoke fails, the value from the previous refresh is kept.
     */
    public boolean hotspotEnabled;
    /**
     * Cleared and recomputed only by checkVpnConnection. getNetworkStatusSummary reads it to add
     * the "VPN:OK" entry.
     */
    public boolean vpnActive;

    /**
     * Set only after the power-save dialog has actually been shown. While it is true,
     * checkPowerSaveMode(true) returns without building another dialog.
     */
    public boolean powerSaveDialogShown;
    /**
     * Either this flag or vpnDialogDismissed being true stops checkVpnConnection from showing the
     * VPN warning again.
     */
    public boolean vpnDialogShown;
    public boolean vpnDialogDismissed;
    public boolean connectionDialogShown;

    /**
     * Stays null until getInstance runs. getIpAddress, getNetworkStatusSummary,
     * refreshConnectionState and checkVpnConnection all dereference it directly.
     */
    public static ConnectivityManager connectivityManager;
    /**
     * Replaced on every getInstance call. checkPowerSaveMode and showNoticeDialog also use it as
     * the context for their AlertDialog builders.
     */
    public static Context appContext;
    /**
     * Together with playServicesAvailable, this memoizes the first Play services check for the
     * life of the process.
     */
    public static boolean playServicesChecked;
    public static boolean playServicesAvailable;

    public static IpAddressFetcher countryTask;
    /**
     * Empty until filled elsewhere. getInstance treats empty as "not fetched yet", and
     * getNetworkStatusSummary shows "Unknown" in that case.
     */
    public static String publicIp;
    /**
     * Second step of getBillingCountry's fallback chain, and the emptiness test that gates the
     * country task in getInstance.
     */
    public static String countryCode;
    public static String hotspotIp;
    public static final HashMap cache;
    // The subnet sweep's answer: the address whose ping succeeded (ProcessWaiter), or the
    // "Error runtime.exec:" text of a failed start (DialogUpdateRunnable).
    public static String lastAddress;
    // INSTANCE under the name the other classes read it by.
    public static AppStatus instance;

    /**
     * Builds a line such as "Android SDK: 34 (14)" from the platform API level and the release
     * string.
     */
    public static String get_system_info() {
        String release = Build.VERSION.RELEASE;
        return "Android SDK: " + Build.VERSION.SDK_INT + " (" + release + ")";
    }

    /**
     * Joins versionName and versionCode with a dot, so name "2.1" and code 45 give "2.1.45". It
     * returns "?" when the package lookup throws.
     */
    public static String getAppVersion() {
        PackageInfo info = null;
        try {
            info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return info == null ? "?" : info.versionName + "." + info.versionCode;
    }

    /**
     * The initiating installer can only be queried on API 30 and later. It gives "Not Set" for an
     * empty name and "N/A" on older releases or when the lookup throws.
     */
    public static String getInitiatingInstaller() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                InstallSourceInfo installSourceInfo = appContext.getPackageManager().getInstallSourceInfo(appContext.getPackageName());
                String packageName = installSourceInfo.getInitiatingPackageName();
                return !TextUtils.isEmpty(packageName)?packageName:"Not Set";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "N/A";

    }

    /**
     * Uses InstallSourceInfo on API 30 and later and the older getInstallerPackageName below that.
     * A failed lookup gives "N/A", which passes the final emptiness test unchanged, while a null
     * or empty installer becomes "Not Set".
     */
    public static String getInstallerPackage() {
        String installer = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                InstallSourceInfo installSourceInfo = appContext.getPackageManager().getInstallSourceInfo(appContext.getPackageName());
                installer = installSourceInfo.getInstallingPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                installer = "N/A";
            }
        } else {
            installer = appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
        }
        return TextUtils.isEmpty(installer)?"Not Set":installer;
    }

    static {
        // INSTANCE is created before instance so the alias points at the same object. The string
        // fields start empty rather than null, which is what the TextUtils.isEmpty tests in
        // getInstance and getBillingCountry expect.
        INSTANCE = new AppStatus();
        playServicesChecked = false;
        playServicesAvailable = false;
        publicIp = "";
        countryCode = "";
        hotspotIp = "";
        cache = new HashMap();
        lastAddress = "";
        instance = INSTANCE;
    }



    public AppStatus() {
        this.connected = false;
        this.wifiConnected = false;
        this.ethernetConnected = false;
        this.hotspotEnabled = false;
        this.vpnActive = false;
        this.powerSaveDialogShown = false;
        this.vpnDialogShown = false;
        this.vpnDialogDismissed = false;
        this.connectionDialogShown = false;
    }

    /**
     * Despite its name, it returns nothing and only primes static state. Call it before any other
     * method, since appContext and connectivityManager are read without checks. Repeated calls are
     * cheap: both tasks and the manager are created at most once while their fields stay set.
     */
    public static void getInstance(Context context) {

        appContext = context;
        // Starts the fetch only when no task exists and no value has arrived. A finished task left
        // in the field prevents a retry even if its value stayed empty.
        if (ipTask == null && TextUtils.isEmpty(publicIp)) {
            ipTask = new IpAddressFetcher(1);
            ipTask.execute();
        }

        if (countryTask == null && TextUtils.isEmpty(countryCode)) {
            countryTask = new IpAddressFetcher(0);
            countryTask.execute();
        }

        // The manager comes from the first context passed in and is kept, even though appContext
        // itself is overwritten on each call.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    // getInstance and get_system_info under the names the other classes call them by.
    public static void init(Context context) {
        getInstance(context);
    }

    public static String getSystemInfo() {
        return get_system_info();
    }

    /**
     * Takes the first non-empty source: the saved "billingCountryCode" preference, then the
     * fetched countryCode, then the default locale's country, then "US". For example, no
     * preference, nothing fetched and a German locale give "DE".
     */
    public static String getBillingCountry() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // This local variable shadows the static field, which is why the next check has to qualify
        // it as AppStatus.countryCode.
        String countryCode = sharedPref.getString("billingCountryCode", "");
        if (TextUtils.isEmpty(countryCode)) countryCode = "";

        if (TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(AppStatus.countryCode)) {
            countryCode = AppStatus.countryCode;
        }

        // Fall back to locale
        if (TextUtils.isEmpty(countryCode)) {
            String locale_country = Locale.getDefault().getCountry();
            if (!TextUtils.isEmpty(locale_country)) countryCode = locale_country;
        }

        // Fall back to the US
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "US";
        }

        return countryCode;
    }

    public static boolean hasNotificationPermission() {
        // Below API 33 there is no runtime notification permission, so it is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }


    /**
     * Because && binds tighter than ||, the "KF" model prefix and the last manufacturer check each
     * match on their own. Any device whose model starts with "KF" returns true whatever its
     * manufacturer.
     */
    public static boolean isKindleOrMicrosoftDevice() {
        if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF") || Build.MANUFACTURER.equals("Microsoft Corporation")) {
            return true;
        }
        return false;
    }

    /**
     * Uses contains rather than equals, so any Build.ID that merely includes one of the listed IDs
     * also counts.
     */
    public static boolean isAffectedBuildId() {
        return (Build.ID.contains("UP1A.230905.011") || Build.ID.contains("UP1A.231005.007") || Build.ID.contains("UP1A.231105.003") || Build.ID.contains("UE1A.230829.019") || Build.ID.contains("UE1A.230829.050") || Build.ID.contains("UQ1A.231205.015") || Build.ID.contains("UQ1A.240105.002") || Build.ID.contains("UQ1A.240205.002") || Build.ID.contains("UQ1A.240205.004"));
    }

    public static boolean isArcDevice() {
        // True when the package manager reports this named system feature.
        if (appContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
            return true;
        }
        return false;
    }

    /**
     * Only the first call does real work. Later calls return the cached answer, whatever context
     * they pass.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        if (playServicesChecked) return playServicesAvailable;
        // A null context on the first call skips the check but still marks it done, so false stays
        // cached for the rest of the process.
        if (context != null) {
            playServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
        }
        playServicesChecked = true;
        return playServicesAvailable;
    }

    /**
     * True when this package is exempt from the system's battery optimizations.
     */
    public static boolean isIgnoringBatteryOptimizations() {
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(appContext.getPackageName());
    }

    /**
     * Maps a LinkAddress to its InetAddress for the stream lookup in getIpAddress.
     */
    public static class AddressExtractor implements Function<LinkAddress, InetAddress> {
        @Override
        public InetAddress apply(LinkAddress linkAddress) {
            return linkAddress.getAddress();
        }
    }

    /**
     * Keeps only IPv4 link addresses for the stream lookup in getIpAddress.
     */
    private static class Ipv4Filter implements Predicate<LinkAddress> {
        @Override
        public boolean test(LinkAddress linkAddress) {
            InetAddress address = linkAddress.getAddress();
            return address instanceof Inet4Address;
        }
    }

    public final String getIpAddress() {
        Inet4Address v4Address = null;
        String retval = "0.0.0.0";

        if (hotspotEnabled) {
            try {
                Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
                while (nis.hasMoreElements()) {
                    NetworkInterface ni = nis.nextElement();
                    Enumeration<InetAddress> inets = ni.getInetAddresses();
                    while (inets.hasMoreElements()) {
                        InetAddress inetAddress = inets.nextElement();
                        // In hotspot mode, only interfaces whose display name contains "rmnet" or
                        // "ccmni" are used. The loop keeps overwriting retval, so the last match
                        // wins.
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && (ni.getDisplayName().contains("rmnet") || ni.getDisplayName().contains("ccmni"))) {
                            v4Address = (Inet4Address) inetAddress;
                            retval = v4Address.getHostAddress();
                        }
                    }
                }

            } catch (SocketException ex) {
                retval = ex.toString();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
                if (linkProperties != null) {
                    // Takes the first IPv4 link address of the active network. If there is none,
                    // Optional.get throws NoSuchElementException, and the catch below returns that
                    // exception's text instead of an address.
                    retval = linkProperties.getLinkAddresses().stream().filter(new Ipv4Filter()).findFirst().map(new AddressExtractor()).get().getHostAddress();
                }
            } catch (Exception ex) {
                retval = ex.toString();
            }
        } else {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            if (ipAddress != 0) {
                retval = String.format(Locale.US, "%d.%d.%d.%d", ipAddress & 255, ipAddress >> 8 & 255, ipAddress >> 16 & 255, ipAddress >> 24 & 255);
            } else {
                try {
                    // When Wi-Fi reports 0, any non-loopback IPv4 address on any interface is
                    // used, and the last one enumerated wins.
                    Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
                    while (nis.hasMoreElements()) {
                        NetworkInterface ni = nis.nextElement();
                        Enumeration<InetAddress> inets = ni.getInetAddresses();
                        while (inets.hasMoreElements()) {
                            InetAddress inetAddress = inets.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                v4Address = (Inet4Address) inetAddress;
                                retval = v4Address.getHostAddress();
                            }
                        }
                    }

                } catch (SocketException ex) {
                    retval = ex.toString();
                }
            }
        }
        return retval;
    }

    public final String getNetworkStatusSummary() {
        // Service summary
        String service_summary = "";
        try {
            NetworkInfo net_info_wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo net_info_ethernet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            NetworkInfo net_info_mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (null != net_info_wifi) {
                String text_info = "";
                if (net_info_wifi.isAvailable() && net_info_wifi.isConnectedOrConnecting()) {
                    text_info = "Wi-Fi:" + "OK";
                } else {
                    // Shows the state once when it prints the same as the detailed state, and
                    // "state/detail" otherwise. DISCONNECTED with detail BLOCKED gives
                    // "Wi-Fi:DISCONNECTED/BLOCKED".
                    text_info = "Wi-Fi:" + (net_info_wifi.getState().toString().equals(net_info_wifi.getDetailedState().toString()) ? net_info_wifi.getState().toString() : net_info_wifi.getState().toString() + "/" + net_info_wifi.getDetailedState().toString());
                }
                service_summary += text_info;
            }

            if (null != net_info_ethernet) {
                String text_info = "";
                if (net_info_ethernet.isAvailable() && net_info_ethernet.isConnectedOrConnecting()) {
                    text_info = "Ethernet:" + "OK";
                } else {
                    text_info = "Ethernet:" + (net_info_ethernet.getState().toString().equals(net_info_ethernet.getDetailedState().toString()) ? net_info_ethernet.getState().toString() : net_info_ethernet.getState().toString() + "/" + net_info_ethernet.getDetailedState().toString());
                }
                // A ", " separator is added only when earlier parts exist, so the summary never
                // starts with a comma.
                service_summary += TextUtils.isEmpty(service_summary) ? text_info : ", " + text_info;
            }

            if (null != net_info_mobile) {
                String text_info = "";
                if (net_info_mobile.isAvailable() && net_info_mobile.isConnectedOrConnecting()) {
                    text_info = "Mobile:" + "OK";
                } else {
                    text_info = "Mobile:" + (net_info_mobile.getState().toString().equals(net_info_mobile.getDetailedState().toString()) ? net_info_mobile.getState().toString() : net_info_mobile.getState().toString() + "/" + net_info_mobile.getDetailedState().toString());
                }
                service_summary += TextUtils.isEmpty(service_summary) ? text_info : ", " + text_info;
            }

            if (hotspotEnabled) {
                service_summary += TextUtils.isEmpty(service_summary) ? "Hotspot:" + "OK" : ", " + "Hotspot:" + "OK";
            }

            if (vpnActive) {
                service_summary += TextUtils.isEmpty(service_summary) ? "VPN:" + "OK" : ", " + "VPN:" + "OK";
            }
        } catch (Exception ex) {
            service_summary = "Connection Error:" + ex.toString();
        }

        // IP address
        String ip_summary = "";
        if (hotspotEnabled) {
            String hotspot_ip_list = "";
            String temp_ip_list = "";
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface intf = interfaces.nextElement();
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {

                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            temp_ip_list += (TextUtils.isEmpty(temp_ip_list) ? "" : ", ") + intf.getDisplayName() + ":" + inetAddress.getHostAddress();
                        }

                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            hotspot_ip_list += (TextUtils.isEmpty(hotspot_ip_list) ? "" : ", ") + intf.getDisplayName() + ":" + inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException ex) {
                temp_ip_list = ex.toString();
            }
            // The letter prefix records which method produced the addresses: (h) hotspot
            // interfaces, (c) per-network link properties, (a) the WifiInfo integer, (b) the
            // interface scan.
            ip_summary = "(h) " + (TextUtils.isEmpty(temp_ip_list) ? hotspot_ip_list : temp_ip_list);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    String temp_ip_list = "";
                    Network[] networks = connectivityManager.getAllNetworks();
                    for (Network network : networks) {
                        LinkProperties properties = connectivityManager.getLinkProperties(network);
                        String interface_name = properties.getInterfaceName();
                        List<LinkAddress> list = properties.getLinkAddresses();
                        String linka_list = "";
                        for (int l = 0; l < list.size(); l++) {
                            if (list.get(l) != null && list.get(l).getAddress() != null) {
                                InetAddress inetAddress = list.get(l).getAddress();
                                if (null != inetAddress) {
                                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                        linka_list += (TextUtils.isEmpty(linka_list) ? "" : "+") + list.get(l).getAddress().getHostAddress();
                                    }
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(interface_name) && !TextUtils.isEmpty(linka_list)) {
                            temp_ip_list += (TextUtils.isEmpty(temp_ip_list) ? "" : ", ") + interface_name + ":" + linka_list;
                        }
                    }
                    ip_summary += (TextUtils.isEmpty(ip_summary) ? "" : ", ") + temp_ip_list;
                } catch (Exception e) {
                    ip_summary = e.toString();
                }

                // An empty list becomes "No ip found". An exception's text, written by the catch,
                // is shown after the "(c)" prefix instead.
                ip_summary = "(c) " + (TextUtils.isEmpty(ip_summary) ? "No ip found" : ip_summary);

            } else {
                /**
                 * Method1: WifiInfo
                 */
                WifiManager wifi_manager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                int ipAddress = wifi_manager.getConnectionInfo().getIpAddress();
                if (ipAddress != 0) {
                    // Same byte unpacking as in getIpAddress. The value is non-zero here, so the
                    // string is never empty and the "No ip found" case cannot occur in this
                    // branch.
                    ip_summary = String.format(Locale.US, "%d.%d.%d.%d", ipAddress & 255, ipAddress >> 8 & 255, ipAddress >> 16 & 255, ipAddress >> 24 & 255);
                    ip_summary = "(a) " + (TextUtils.isEmpty(ip_summary) ? "No ip found" : ip_summary);
                } else {
                    String temp_ip_list = "";
                    //Method2: getNetworkInterfaces
                    try {
                        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface intf = interfaces.nextElement();
                            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                            while (enumIpAddr.hasMoreElements()) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    temp_ip_list += (TextUtils.isEmpty(temp_ip_list) ? "" : ", ") + intf.getDisplayName() + ":" + inetAddress.getHostAddress();
                                }
                            }
                        }
                    } catch (SocketException ex) {
                        temp_ip_list = ex.toString();
                    }
                    ip_summary = "(b) " + (TextUtils.isEmpty(temp_ip_list) ? "No ip found" : temp_ip_list);
                }
            }
        }

        // Public IP
        String public_ip = TextUtils.isEmpty(AppStatus.publicIp)?"Unknown":AppStatus.publicIp;

        service_summary += " | " + ip_summary + " | " + "public: " + public_ip;
        return service_summary;
    }

    /**
     * Recomputes connected, wifiConnected and ethernetConnected, and tries to refresh
     * hotspotEnabled. It returns false only when nothing matched or an exception occurred. A true
     * result does not guarantee connected is true, because the mobile branch can leave it false.
     */
    public final boolean refreshConnectionState() {
        connected = false;
        wifiConnected = false;
        ethernetConnected = false;

        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        // Reflective call to a hidden WifiManager method
        try {
            // The method name is kept Base64-encoded and decoded at runtime before it is looked up
            // on the runtime WifiManager class. Every failure only prints a stack trace, so the
            // network checks below still run.
            byte[] dataDec = Base64.decode("aXNXaWZpQXBFbmFibGVk".getBytes(StandardCharsets.UTF_8), 0);
            String decodedString = new String(dataDec);
            Method method = wifiManager.getClass().getDeclaredMethod(decodedString);
            method.setAccessible(true);
            try {
                hotspotEnabled = (boolean) method.invoke(wifiManager);
                if (hotspotEnabled) {
                    connected = true;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (StackOverflowError e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException nsm) {
            nsm.printStackTrace();
        }

        try {
            NetworkInfo net_info_wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo net_info_ethernet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            NetworkInfo net_info_mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // checkPowerSaveMode(false) never shows a dialog. With power save on and Wi-Fi
            // BLOCKED, this counts as connected but leaves wifiConnected false.
            if (checkPowerSaveMode(false) && null != net_info_wifi && net_info_wifi.getDetailedState().name().equals("BLOCKED")) {
                connected = true;
            } else if (null != net_info_wifi && net_info_wifi.isAvailable() && net_info_wifi.isConnectedOrConnecting()) {
                connected = true;
                wifiConnected = true;
            } else if (null != net_info_ethernet && net_info_ethernet.isAvailable() && net_info_ethernet.isConnectedOrConnecting()) {
                connected = true;
                ethernetConnected = true;
            } else if (null != net_info_mobile && net_info_mobile.isAvailable() && net_info_mobile.isConnectedOrConnecting()) {
                // When the package name contains this fixed substring, a mobile-only link does not
                // count as connected. The method still reaches its final return true.
                if (appContext.getPackageName().toLowerCase().contains("roku")) {
                    connected = false;
                } else {
                    connected = true;
                }
            } else if (!connected) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            connected = false;
            return false;
        }
        return true;
    }

    /**
     * Whether there is a network to mirror over: refreshConnectionState's result.
     */
    public final boolean isNetworkAvailable() {
        return refreshConnectionState();
    }

    /**
     * Returns whether power-save mode is on. The argument only decides whether a warning may be
     * shown, and the result is the same whether or not the dialog appears.
     */
    public final boolean checkPowerSaveMode(boolean confirmation) {
        PowerManager pm = (PowerManager) this.appContext.getSystemService(Context.POWER_SERVICE);
        if (pm.isPowerSaveMode()) {
            // Nothing to do
            if (!confirmation || powerSaveDialogShown) return true;

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);

                builder.setCancelable(true);
                builder.setTitle(appContext.getString(R.string.lbl_warning));
                builder.setMessage(appContext.getString(R.string.msg_powersave_enabled));

                // The OK button and cancelling both use listeners built with code 1, which is the
                // code this method pairs with its own flag.
                builder.setPositiveButton(appContext.getString(android.R.string.ok), new ResetFlagClickListener(this, 1));

                builder.setOnCancelListener(new ResetFlagCancelListener(this, 1));

                final Intent powersaverIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                powersaverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The settings button is added only when some activity can handle the power-usage
                // intent, so a tap never targets a missing screen.
                if (this.appContext.getPackageManager().resolveActivity(powersaverIntent, 0) != null) {
                    builder.setNegativeButton(appContext.getString(R.string.lbl_gotosettings), new ActionClickListener(this, powersaverIntent, 3));
                }

                AlertDialog dialog = builder.create();
                dialog.show();

                // Set after show() returns. If show() throws BadTokenException, the flag stays
                // false and the next call tries again.
                powerSaveDialogShown = true;
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
            }
            return true;
        }
        return false;
    }

    /**
     * First asks whether the active network has the VPN transport. If it does not, it falls back
     * to matching interface names. A positive result shows a one-time warning dialog using the
     * given context.
     */
    public final void checkVpnConnection(Context context) {
        vpnActive = false;

        int build_version = Build.VERSION.SDK_INT;
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (caps != null) {
                vpnActive = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        }
        if (!vpnActive) {
            if (build_version >= Build.VERSION_CODES.S) {
                try {
                    Network[] networks = connectivityManager.getAllNetworks();
                    for (Network network : networks) {
                        LinkProperties properties = connectivityManager.getLinkProperties(network);
                        String interface_name = properties.getInterfaceName();
                        // Networks without an interface name are skipped. Any exception during the
                        // scan is swallowed, leaving vpnActive as the loop had set it so far.
                        if (interface_name == null) continue;

                        // Uses plain substring matching, so any interface name containing "tun" or
                        // "ppp" counts as a VPN.
                        if (interface_name.contains("tun") || interface_name.contains("ppp")) {
                            vpnActive = true;
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface intf = interfaces.nextElement();
                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                if (null != intf.getDisplayName()) {
                                    // Before API 31, only interfaces that carry a non-loopback
                                    // IPv4 address are checked, and three more name patterns count
                                    // as VPNs.
                                    if (intf.getDisplayName().contains("tun") || intf.getDisplayName().contains("ppp") || intf.getDisplayName().contains("pptp") || intf.getDisplayName().contains("p2tp") || intf.getDisplayName().contains("ipsec")) {
                                        vpnActive = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (SocketException ex) {
                }
            }
        }
        // The warning appears only when a VPN was found and neither flag is set.
        if (vpnActive && !vpnDialogShown && !vpnDialogDismissed) {
            try {
                // Unlike the other dialogs, this one is built on the caller's context rather than
                // appContext.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setCancelable(true);
                builder.setTitle(appContext.getString(R.string.text_vpn_active_title));
                builder.setMessage(appContext.getString(R.string.text_vpn_active_warning));

                // "Got it" uses listener code 3, while "Ignore" and cancelling use code 0. This
                // lets the listeners tell the two outcomes apart.
                builder.setPositiveButton(appContext.getString(R.string.text_gotit), new ResetFlagClickListener(this, 3));
                builder.setNegativeButton(appContext.getString(R.string.text_ignore), new ResetFlagClickListener(this, 0));
                builder.setOnCancelListener(new ResetFlagCancelListener(this, 0));

                AlertDialog dialog = builder.create();
                dialog.show();

                vpnDialogShown = true;
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    /**
     * Shows the no-internet notice at most once while connectionDialogShown stays true. Its OK and
     * cancel listeners both use code 2. If show() throws BadTokenException, the flag stays false,
     * so a later call retries.
     */
    public final void showNoticeDialog() {
        if (!connectionDialogShown) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);

                builder.setCancelable(true);
                builder.setTitle(appContext.getString(R.string.lbl_notice));
                builder.setMessage(appContext.getString(R.string.msg_no_internet_access));
                builder.setPositiveButton(appContext.getString(android.R.string.ok), new ResetFlagClickListener(this, 2));
                builder.setOnCancelListener(new ResetFlagCancelListener(this, 2));

                AlertDialog dialog = builder.create();
                dialog.show();

                connectionDialogShown = true;
            } catch (WindowManager.BadTokenException ex) {
                Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

}
