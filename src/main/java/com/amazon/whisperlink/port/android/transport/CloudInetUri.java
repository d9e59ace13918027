/*
 * Converts between a Route holding an IPv4 address, hardware address and ports and a
 * colon-delimited text form tagged with the Wi-Fi SSID the device is connected to now. Each
 * constructor takes one form and derives the other once, so getRoute and getUri return values
 * fixed at construction. Building needs a non-empty current SSID, and parsing rejects text whose
 * SSID differs from the current one, so a route is recovered only on the same network. Field
 * values pass through escape and unescape so that colons and backslashes inside them don't split
 * fields.
 */
package com.amazon.whisperlink.port.android.transport;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

/**
 * Constants and methods for working with inet route URIs for local devices
 */
public class CloudInetUri {
    /**
     * Parsing starts at this prefix's length plus one, which lands just past the delimiter that
     * follows it.
     */
    private static final String INET_ROUTE_URI_PREFIX = "uri:urn:inet-endpoint";
    private static final String URI_FIELD_SSID = "ssid";
    private static final String URI_FIELD_MAC = "mac";
    private static final String URI_FIELD_IPV4 = "ipv4";
    private static final String URI_FIELD_UNSEC_PORT = "unsec";
    private static final String URI_FIELD_SEC_PORT = "sec";
    private static final char URI_DELIMITER = ':';
    private final String inetUri;
    private final Route inetRoute;
    private static final String TAG = "CloudInetUri";
    private final Context context;

    /**
     * A null or incomplete route, or an unreadable SSID, leaves the URI null.
     */
    public CloudInetUri(Route route, Context context) {
        this.inetRoute = route;
        this.context = context;
        this.inetUri = buildInetUri(route, context);
    }

    /**
     * A URI that fails any parsing check leaves the route null.
     */
    public CloudInetUri(String inetUri, Context context) {
        this.inetUri = inetUri;
        this.context = context;
        this.inetRoute = convertUriToInetRoute(inetUri, context);
    }

    /**
     * Creates an inet endpoint appended with the local ssid
     */
    private String buildInetUri(Route route, Context context) {
        // Because && binds tighter than ||, this rejects a null route, a missing IPv4, or a route
        // where neither port is both set and non-negative. One usable port is enough: an unset
        // unsecure port with secure port 443 passes.
        if (route == null || !route.isSetIpv4()
                || !(route.isSetUnsecurePort() && route.getUnsecurePort() >= 0)
                && !(route.isSetSecurePort() && route.getSecurePort() >= 0)) {
            Log.info(TAG, "Incomplete or null inet route");
            return null;
        }

        // escape passes null through, so a missing connection still reaches this check as null.
        String ssid = escape(getSsid());
        if (StringUtil.isEmpty(ssid)) {
            Log.info(TAG, "Invalid local SSID");
            return null;
        }

        StringBuilder builder = new StringBuilder(INET_ROUTE_URI_PREFIX)
                .append(URI_DELIMITER).append(URI_FIELD_SSID).append(URI_DELIMITER).append(ssid)
                .append(URI_DELIMITER).append(URI_FIELD_MAC).append(URI_DELIMITER)
                .append(escape(route.getHardwareAddr()))
                .append(URI_DELIMITER).append(URI_FIELD_IPV4).append(URI_DELIMITER).append(route.getIpv4())
                .append(URI_DELIMITER).append(URI_FIELD_UNSEC_PORT).append(URI_DELIMITER).append(route.getUnsecurePort())
                .append(URI_DELIMITER).append(URI_FIELD_SEC_PORT).append(URI_DELIMITER).append(route.getSecurePort());

        Log.debug(TAG, "Created uri for local inet route");
        return builder.toString();
    }

    /**
     * Builds an Inet Route from the provided URI if it was issued from within the SSID the current app
     * is connected to.
     * Otherwise this will return null.
     */
    private Route convertUriToInetRoute(String uri, Context context) {
        if (uri == null || !uri.startsWith(INET_ROUTE_URI_PREFIX)) {
            Log.debug(TAG, "Inet uri is null or has invalid prefix");
            return null;
        }
        Route inetRoute = new Route();
        boolean ssidMatched = false;
        String ssid;
        // Start after the prefix and its delimiter
        int i = INET_ROUTE_URI_PREFIX.length() + 1;

        // Tokens alternate between name and value, and each read moves past the token plus one
        // delimiter. After "ssid:lab:", i has moved 4+1 and then 3+1 characters.
        while (i < uri.length()) {
            String field = getNextField(uri, i);
            i += 1 + field.length();
            String value = getNextField(uri, i);
            i += 1 + value.length();

            if (field.equals(URI_FIELD_SSID)) {
                ssid = unescape(value);
                // The unescaped SSID must equal the live one. A mismatch stops parsing at once,
                // whatever fields follow.
                if (StringUtil.isEmpty(ssid) || !StringUtil.sameString(ssid, getSsid())) {
                    Log.debug(TAG, "Device is not in the same network as the local one " + ssid);
                    return null;
                }
                ssidMatched = true;
                // The SSID goes into the match flag, not into the route.
                continue;
            }
            if (field.equals(URI_FIELD_MAC)) {
                inetRoute.setHardwareAddr(unescape(value));
            } else if (field.equals(URI_FIELD_IPV4)) {
                inetRoute.setIpv4(value);
            } else if (field.equals(URI_FIELD_UNSEC_PORT)) {
                // A value that is not a number throws NumberFormatException out of the
                // constructor. Values of zero or below leave the port unset.
                int p = Integer.valueOf(value);
                // TODO: is port 0 valid?
                if (p > 0) {
                    inetRoute.setUnsecurePort(p);
                }
            } else if (field.equals(URI_FIELD_SEC_PORT)) {
                int p = Integer.valueOf(value);
                if (p > 0) {
                    inetRoute.setSecurePort(p);
                }
            } else {
                Log.debug(TAG, "Unknown field");
            }
        }
        // Fields may come in any order, but the result needs a MAC, an IPv4, a matched SSID and at
        // least one port.
        if (!inetRoute.isSetHardwareAddr() || !inetRoute.isSetIpv4()
                || !ssidMatched || !(inetRoute.isSetUnsecurePort() || inetRoute.isSetSecurePort())) {
            Log.debug(TAG, "Incomplete inet route");
            return null;
        }
        return inetRoute;
    }

    /**
     * Escapes colons and backslashes so they do not interfere with the uri parsing.
     */
    private String escape(String str) {
        if (str == null) return null;
        // Backslashes are doubled before colons are prefixed, so the backslash added before a
        // colon is not doubled again. For example, "a:b\c" becomes "a\:b\\c".
        String escaped = str.replaceAll("\\\\", "\\\\\\\\");
        escaped = escaped.replaceAll(":", "\\\\:");
        return escaped;
    }

    /**
     * Remove colon and backslash escaping to recreate the intended string
     */
    private String unescape(String str) {
        if (str == null) return null;
        String unescaped = str.replaceAll("\\\\\\\\", "\\\\");
        unescaped = unescaped.replaceAll("\\\\:", ":");
        return unescaped;
    }

    /**
     * Returns the next colon delimited string starting at index. Ignores escaped colons.
     */
    private String getNextField(String uri, int index) {
        // Returns null when index is at or past the end.
        if (uri == null || index >= uri.length()) return null;
        int i = index;
        while (i < uri.length()) {
            char c = uri.charAt(i);
            if (c == URI_DELIMITER) {
                break;
            } else if (c == '\\') {
                // A backslash skips the next character, so an escaped colon is not taken as a
                // delimiter. From index 0, "a\:b:c" yields "a\:b".
                i += 2;
            } else {
                i++;
            }
        }
        return uri.substring(index, i);
    }

    /**
     * Reads the SSID of the current Wi-Fi connection, or null when the WifiManager has no
     * connection info.
     */
    private String getSsid() {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo;

        if ((connectionInfo = manager.getConnectionInfo()) != null) {
            return connectionInfo.getSSID();
        }
        return null;
    }

    public Route getRoute() {
        return inetRoute;
    }

    public String getUri() {
        return inetUri;
    }
}
