// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// Finds Roku devices by SSDP: sends "M-SEARCH ... ST: roku:ecp" over UDP to the search target and
// reads the LOCATION of each answer (the device's ECP address). The target is a setting:
// the static field searchTarget, else the system property "connectsdk.ssdp.target" ("host:port"),
// else the standard SSDP multicast group 239.255.255.250:1900. Runs and tests set
// "127.0.0.1:<port of the Roku device stand-in>".
package com.connectsdk.discovery.provider;

import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SSDPDiscoveryProvider {
    public static final String DEFAULT_TARGET = "239.255.255.250:1900";
    public static final String TARGET_PROPERTY = "connectsdk.ssdp.target";
    public static final String SEARCH_TARGET_ROKU = "roku:ecp";

    /** "host:port" the M-SEARCH goes to; null means the system property, then DEFAULT_TARGET. */
    public static volatile String searchTarget;
    /** Time between two M-SEARCH requests. */
    public static volatile long searchIntervalMs = 5000;
    /** A service that has not answered for this long is dropped. */
    public static volatile long expiryMs = 30000;

    /** Services found, by USN (or LOCATION when the answer has no USN). */
    public final Map<String, ServiceDescription> foundServices = new ConcurrentHashMap<>();

    /** Told of found and lost services, on the discovery thread. */
    public interface Listener {
        void onServiceAdded(SSDPDiscoveryProvider provider, ServiceDescription description);

        void onServiceRemoved(SSDPDiscoveryProvider provider, ServiceDescription description);

        void onServiceDiscoveryFailed(SSDPDiscoveryProvider provider, ServiceCommandError error);
    }

    private final Listener listener;
    private volatile DatagramSocket socket;
    private volatile Thread thread;

    public SSDPDiscoveryProvider(Listener listener) {
        this.listener = listener;
    }

    public static String resolveTarget() {
        String target = searchTarget;
        if (target == null || target.isEmpty()) {
            target = System.getProperty(TARGET_PROPERTY, DEFAULT_TARGET);
        }
        return target;
    }

    public synchronized boolean isRunning() {
        return thread != null;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        socket = null;
        Thread t = new Thread(this::run, "ssdp-discovery");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
        if (t != null) {
            t.interrupt();
        }
    }

    /** Forgets every service found (without telling the listener). */
    public void reset() {
        foundServices.clear();
    }

    private void run() {
        Thread self = Thread.currentThread();
        String target = resolveTarget();
        DatagramSocket opened = null;
        // A plain unicast DatagramSocket only receives direct replies to its own M-SEARCH, while
        // Connect SDK's provider also listens on the multicast group for announcements.
        try (DatagramSocket s = new DatagramSocket()) {
            opened = s;
            socket = s;
            int colon = target.lastIndexOf(':');
            InetAddress host = InetAddress.getByName(target.substring(0, colon));
            int port = Integer.parseInt(target.substring(colon + 1));
            byte[] request = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + target + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 3\r\n"
                    + "ST: " + SEARCH_TARGET_ROKU + "\r\n"
                    + "\r\n").getBytes(StandardCharsets.US_ASCII);
            byte[] buf = new byte[4096];
            while (thread == self) {
                s.send(new DatagramPacket(request, request.length, host, port));
                long next = System.currentTimeMillis() + searchIntervalMs;
                long now;
                while (thread == self && (now = System.currentTimeMillis()) < next) {
                    s.setSoTimeout((int) Math.max(1, next - now));
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(packet);
                    } catch (SocketTimeoutException timeout) {
                        break;
                    }
                    handleAnswer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                }
                dropExpired();
            }
        } catch (IOException | RuntimeException e) {
            if (thread == self) {
                thread = null;
                listener.onServiceDiscoveryFailed(this,
                        new ServiceCommandError(0, "SSDP discovery to " + target + " failed: " + e));
            }
        } finally {
            synchronized (this) {
                if (socket == opened) {
                    socket = null;
                }
            }
        }
    }

    private void handleAnswer(String text) {
        String[] lines = text.split("\r\n|\n");
        // Only HTTP 200 search answers are read, so NOTIFY alive and byebye messages, which
        // Connect SDK handles, are never seen, and a device leaves only by expiry in dropExpired.
        if (lines.length == 0 || !lines[0].toUpperCase(Locale.ROOT).startsWith("HTTP/1.1 200")) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        String st = headers.get("ST");
        String location = headers.get("LOCATION");
        if (st == null || !st.toLowerCase(Locale.ROOT).contains(SEARCH_TARGET_ROKU) || location == null) {
            return;
        }
        URL url;
        try {
            url = new URL(location);
        } catch (IOException e) {
            return;
        }
        String usn = headers.get("USN");
        String key = usn != null && !usn.isEmpty() ? usn : location;
        long now = System.currentTimeMillis();
        ServiceDescription known = foundServices.get(key);
        if (known != null) {
            if (known.getLastDetection() < now) {
                known.setLastDetection(now);
            }
            return;
        }
        // The description is built straight from the answer headers with no request to LOCATION,
        // unlike Connect SDK's provider, which downloads the device description XML before
        // reporting the service.
        ServiceDescription description = new ServiceDescription(SEARCH_TARGET_ROKU, key, url.getHost());
        description.setPort(url.getPort() > 0 ? url.getPort() : 8060);
        description.setServiceID(RokuService.ID);
        description.setServiceURI(location);
        description.setLastDetection(now);
        foundServices.put(key, description);
        listener.onServiceAdded(this, description);
    }

    private void dropExpired() {
        long cutoff = System.currentTimeMillis() - expiryMs;
        for (Iterator<Map.Entry<String, ServiceDescription>> it = foundServices.entrySet().iterator(); it.hasNext(); ) {
            ServiceDescription description = it.next().getValue();
            if (description.getLastDetection() < cutoff) {
                it.remove();
                listener.onServiceRemoved(this, description);
            }
        }
    }
}
