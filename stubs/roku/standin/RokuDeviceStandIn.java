// Stand-in for a Roku device (a plain device on loopback only, not a real Roku): answers SSDP
// M-SEARCH for roku:ecp on a UDP port of 127.0.0.1 and serves Roku ECP over HTTP on 127.0.0.1
// (/query/device-info, /query/apps, /query/icon/<id>, /launch/<id>, /install/<id>, /keypress/<key>).
// After a launch whose parameters carry the phone's mirror server (ip, p) it fetches JPEG frames
// (as a receiver that plays sound: request header "Sound") and, once a frame's answer says
// "SoundPermission: true", audio.wav from that server as the receiver channel would, always on
// 127.0.0.1, logs what arrives and keeps counts a test can read.
//
// Start beside the app:  java ... roku.standin.RokuDeviceStandIn [--ssdp-port 1900] [--ecp-port 8060]
//   [--apps 274144,dev] [--name "Living Room"] [--model "Roku Ultra"] [--power-mode DisplayOff]
// and point the app's discovery at it: -Dconnectsdk.ssdp.target=127.0.0.1:<ssdp port>.
package roku.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RokuDeviceStandIn {
    public static final String LOOPBACK = "127.0.0.1";
    public static final String CHANNEL_STORE_ID = "11";
    /** The user agent of the stand-in's requests to the phone's mirror server. */
    public static final String RECEIVER_USER_AGENT = "Roku/DVP-9.10 (roku-device-stand-in)";
    private static final byte[] ICON_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    private final int requestedSsdpPort;
    private final int requestedEcpPort;
    private final String serial;
    private volatile String friendlyName = "Stand-in Roku";
    private volatile String modelName = "Roku Stand-in";
    private volatile String modelNumber = "0000X";
    private volatile String powerMode = "PowerOn";
    private final Set<String> installedApps = new ConcurrentSkipListSet<>();

    /** Time between two frame requests of the receiver. */
    public volatile long frameIntervalMs = 200;
    /** Frames after which the receiver stops fetching (0: until Home, a new launch or stop()). */
    public volatile int maxFrames = 0;
    /** Bytes of the live audio.wav stream read before the receiver closes it. */
    public volatile int maxAudioBytes = 256 * 1024;

    private DatagramSocket ssdpSocket;
    private HttpServer ecpServer;
    private Thread ssdpThread;
    private volatile Receiver receiver;

    private final AtomicInteger searchesAnswered = new AtomicInteger();
    private final AtomicInteger launches = new AtomicInteger();
    private final AtomicInteger frameRequests = new AtomicInteger();
    private final AtomicInteger framesReceived = new AtomicInteger();
    private final AtomicLong frameBytes = new AtomicLong();
    private final AtomicInteger audioResponses = new AtomicInteger();
    private final AtomicLong audioBytes = new AtomicLong();
    private volatile String lastFrameContentType;
    private volatile int lastFrameSize;
    private volatile String lastAudioContentType;
    private volatile String activeApp;
    private volatile Map<String, String> lastLaunchParams = Collections.emptyMap();
    private final List<String> keypresses = new CopyOnWriteArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();

    /** Port 0 picks a free port; the ports bound are read with getSsdpPort()/getEcpPort(). */
    public RokuDeviceStandIn(int ssdpPort, int ecpPort) {
        this.requestedSsdpPort = ssdpPort;
        this.requestedEcpPort = ecpPort;
        this.serial = "STANDIN" + Long.toHexString(System.nanoTime() & 0xffffffL).toUpperCase(Locale.ROOT);
        installedApps.add(CHANNEL_STORE_ID);
    }

    public RokuDeviceStandIn() {
        this(0, 0);
    }

    public synchronized void start() throws IOException {
        if (ecpServer != null) {
            return;
        }
        InetAddress loopback = InetAddress.getByName(LOOPBACK);
        ssdpSocket = new DatagramSocket(new InetSocketAddress(loopback, requestedSsdpPort));
        ecpServer = HttpServer.create(new InetSocketAddress(loopback, requestedEcpPort), 0);
        ecpServer.createContext("/", this::handleEcp);
        ecpServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "roku-standin-ecp");
            t.setDaemon(true);
            return t;
        }));
        ecpServer.start();
        ssdpThread = new Thread(this::answerSearches, "roku-standin-ssdp");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
        log("started: SSDP on " + LOOPBACK + ":" + getSsdpPort() + ", ECP on " + getEcpUrl());
    }

    public synchronized void stop() {
        stopReceiver();
        if (ssdpSocket != null) {
            ssdpSocket.close();
            ssdpSocket = null;
        }
        if (ecpServer != null) {
            ecpServer.stop(0);
            ecpServer = null;
        }
        ssdpThread = null;
    }

    public int getSsdpPort() {
        DatagramSocket s = ssdpSocket;
        return s != null ? s.getLocalPort() : requestedSsdpPort;
    }

    public int getEcpPort() {
        HttpServer s = ecpServer;
        return s != null ? s.getAddress().getPort() : requestedEcpPort;
    }

    /** The value for SSDPDiscoveryProvider's setting (system property connectsdk.ssdp.target). */
    public String getSearchTarget() {
        return LOOPBACK + ":" + getSsdpPort();
    }

    public String getEcpUrl() {
        return "http://" + LOOPBACK + ":" + getEcpPort() + "/";
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setPowerMode(String powerMode) {
        this.powerMode = powerMode;
    }

    public String getPowerMode() {
        return powerMode;
    }

    public void installApp(String id) {
        installedApps.add(id);
    }

    public Set<String> getInstalledApps() {
        return Collections.unmodifiableSet(installedApps);
    }

    public String getActiveApp() {
        return activeApp;
    }

    public int getSearchesAnswered() {
        return searchesAnswered.get();
    }

    public int getLaunches() {
        return launches.get();
    }

    public Map<String, String> getLastLaunchParams() {
        return lastLaunchParams;
    }

    public List<String> getKeypresses() {
        return Collections.unmodifiableList(keypresses);
    }

    public int getFrameRequests() {
        return frameRequests.get();
    }

    /** Frame answers of type image/* with a non-empty body. */
    public int getFramesReceived() {
        return framesReceived.get();
    }

    public long getFrameBytes() {
        return frameBytes.get();
    }

    public String getLastFrameContentType() {
        return lastFrameContentType;
    }

    public int getLastFrameSize() {
        return lastFrameSize;
    }

    public int getAudioResponses() {
        return audioResponses.get();
    }

    public long getAudioBytes() {
        return audioBytes.get();
    }

    public String getLastAudioContentType() {
        return lastAudioContentType;
    }

    public List<String> getLog() {
        return Collections.unmodifiableList(log);
    }

    public boolean isReceiving() {
        Receiver r = receiver;
        return r != null && r.running;
    }

    // ---- SSDP ----

    private void answerSearches() {
        DatagramSocket socket = ssdpSocket;
        byte[] buf = new byte[4096];
        while (socket != null && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (!text.startsWith("M-SEARCH")) {
                continue;
            }
            String st = null;
            for (String line : text.split("\r\n|\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")) {
                    st = line.substring(colon + 1).trim();
                }
            }
            if (st == null || !(st.equalsIgnoreCase("roku:ecp") || st.equalsIgnoreCase("ssdp:all"))) {
                continue;
            }
            byte[] answer = ("HTTP/1.1 200 OK\r\n"
                    + "Cache-Control: max-age=3600\r\n"
                    + "ST: roku:ecp\r\n"
                    + "USN: uuid:roku:ecp:" + serial + "\r\n"
                    + "Ext: \r\n"
                    + "Server: Roku-Device-Stand-In UPnP/1.0\r\n"
                    + "LOCATION: " + getEcpUrl() + "\r\n"
                    + "\r\n").getBytes(StandardCharsets.US_ASCII);
            try {
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                searchesAnswered.incrementAndGet();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log("SSDP answer failed: " + e);
                }
            }
        }
    }

    // ---- ECP over HTTP ----

    private void handleEcp(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            try (InputStream body = exchange.getRequestBody()) {
                while (body.read(new byte[512]) != -1) {
                    // drain
                }
            }
            log("ECP " + method + " " + path + (params.isEmpty() ? "" : " " + params));
            if (path.equals("/query/device-info")) {
                if (!method.equals("GET")) {
                    send(exchange, 405, null, null);
                } else {
                    // Only a handful of fields are reported, whereas a Roku's device-info lists
                    // many more; here the udn is the lowercased serial and the serial comes from
                    // the clock, whereas a Roku reports a UUID and its real serial number.
                    send(exchange, 200, "text/xml; charset=utf-8", deviceInfoXml().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/query/apps")) {
                // Every channel is listed with version 1.0.0 and the name "Channel <id>" (the
                // store excepted), whereas a Roku lists each channel's real name and version.
                send(exchange, 200, "text/xml; charset=utf-8", appsXml().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/query/icon/")) {
                String id = decode(path.substring("/query/icon/".length()));
                if (installedApps.contains(id)) {
                    // Every installed channel gets the same fixed PNG, whereas a Roku serves each
                    // channel's own icon.
                    send(exchange, 200, "image/png", ICON_PNG);
                } else {
                    send(exchange, 404, null, null);
                }
            } else if (!method.equals("POST")) {
                send(exchange, path.startsWith("/launch/") || path.startsWith("/install/") || path.startsWith("/keypress/") ? 405 : 404, null, null);
            } else if (path.startsWith("/launch/")) {
                send(exchange, launch(decode(path.substring("/launch/".length())), params), null, null);
            } else if (path.startsWith("/install/")) {
                String id = decode(path.substring("/install/".length()));
                // The channel is added to the installed set at once, whereas a Roku only opens the
                // Channel Store page of that channel and leaves the install to the user.
                installedApps.add(id);
                log("installed channel " + id);
                send(exchange, 200, null, null);
            } else if (path.startsWith("/keypress/")) {
                keypress(decode(path.substring("/keypress/".length())));
                send(exchange, 200, null, null);
            } else {
                send(exchange, 404, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    private int launch(String id, Map<String, String> params) {
        if (!installedApps.contains(id)) {
            log("launch of channel " + id + " refused: not installed");
            return 404;
        }
        launches.incrementAndGet();
        lastLaunchParams = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        if (CHANNEL_STORE_ID.equals(id)) {
            log("channel store shown" + (params.containsKey("ContentID") ? " for channel " + params.get("ContentID") : ""));
            return 200;
        }
        activeApp = id;
        powerMode = "PowerOn";
        String ip = params.get("ip");
        String port = params.get("p");
        stopReceiver();
        if (port != null) {
            int p;
            try {
                p = Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                log("launch of " + id + ": mirror port '" + port + "' is not a number");
                return 200;
            }
            startReceiver(ip, p);
        }
        return 200;
    }

    private void keypress(String key) {
        keypresses.add(key);
        // Only Home, PowerOn and PowerOff change state. Every other key is recorded and has no
        // effect, whereas a Roku acts on each key (navigation, playback and so on).
        if (key.equals("Home")) {
            activeApp = null;
            stopReceiver();
        } else if (key.equals("PowerOn")) {
            powerMode = "PowerOn";
        } else if (key.equals("PowerOff")) {
            powerMode = "DisplayOff";
            activeApp = null;
            stopReceiver();
        }
    }

    private String deviceInfoXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<device-info>\n"
                + "\t<udn>" + xml(serial.toLowerCase(Locale.ROOT)) + "</udn>\n"
                + "\t<serial-number>" + xml(serial) + "</serial-number>\n"
                + "\t<vendor-name>Roku</vendor-name>\n"
                + "\t<model-number>" + xml(modelNumber) + "</model-number>\n"
                + "\t<model-name>" + xml(modelName) + "</model-name>\n"
                + "\t<friendly-device-name>" + xml(friendlyName) + "</friendly-device-name>\n"
                + "\t<user-device-name>" + xml(friendlyName) + "</user-device-name>\n"
                + "\t<power-mode>" + xml(powerMode) + "</power-mode>\n"
                + "\t<developer-enabled>true</developer-enabled>\n"
                + "</device-info>\n";
    }

    private String appsXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
        for (String id : installedApps) {
            sb.append("\t<app id=\"").append(xml(id)).append("\" type=\"appl\" version=\"1.0.0\">")
                    .append(CHANNEL_STORE_ID.equals(id) ? "Channel Store" : "Channel " + xml(id)).append("</app>\n");
        }
        return sb.append("</apps>\n").toString();
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- the receiver channel: fetches from the phone's mirror server ----

    private synchronized void startReceiver(String announcedIp, int port) {
        stopReceiver();
        // Loopback only: whatever address the phone announces, the stand-in fetches from 127.0.0.1.
        log("mirror server announced at " + announcedIp + ":" + port + ", fetching from " + LOOPBACK + ":" + port);
        Receiver r = new Receiver(port);
        receiver = r;
        r.start();
    }

    private synchronized void stopReceiver() {
        Receiver r = receiver;
        receiver = null;
        if (r != null) {
            r.running = false;
            r.interrupt();
        }
    }

    private final class Receiver extends Thread {
        final int port;
        volatile boolean running = true;

        Receiver(int port) {
            super("roku-standin-receiver");
            setDaemon(true);
            this.port = port;
        }

        @Override
        public void run() {
            int failures = 0;
            int frames = 0;
            boolean audioStarted = false;
            while (running) {
                try {
                    Fetched f = fetch("/frame.jpg?n=" + frames, Integer.MAX_VALUE);
                    failures = 0;
                    frames++;
                    frameRequests.incrementAndGet();
                    lastFrameContentType = f.contentType;
                    lastFrameSize = f.body.length;
                    if (f.status == 200 && f.contentType != null && f.contentType.startsWith("image/") && f.body.length > 0) {
                        framesReceived.incrementAndGet();
                        frameBytes.addAndGet(f.body.length);
                    }
                    if (frames == 1 || frames % 25 == 0) {
                        log("frame " + frames + ": HTTP " + f.status + ", " + f.contentType + ", " + f.body.length
                                + " bytes (" + framesReceived.get() + " frames, " + frameBytes.get() + " bytes so far)");
                    }
                    // A receiver that plays sound asks for audio.wav once the phone says its sound capture runs.
                    if (!audioStarted && f.soundPermission) {
                        audioStarted = true;
                        Thread audio = new Thread(this::fetchAudio, "roku-standin-audio");
                        audio.setDaemon(true);
                        audio.start();
                    }
                    if (maxFrames > 0 && frames >= maxFrames) {
                        log("received " + frames + " frames, receiver stops");
                        break;
                    }
                } catch (IOException e) {
                    if (!running) {
                        break;
                    }
                    if (++failures >= 5) {
                        log("mirror server not reachable (" + e + "), receiver stops");
                        break;
                    }
                }
                try {
                    Thread.sleep(frameIntervalMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
            running = false;
        }

        /**
         * audio.wav twice: the first answer may be a short WAV, the second is the live stream (asked
         * again, up to 20 times, while it comes empty).
         */
        private void fetchAudio() {
            for (int i = 0, tries = 0; i < 2 && running && tries < 20; tries++) {
                try {
                    Fetched f = fetch("/audio.wav", maxAudioBytes);
                    audioResponses.incrementAndGet();
                    audioBytes.addAndGet(f.body.length);
                    lastAudioContentType = f.contentType;
                    log("audio.wav " + (i + 1) + ": HTTP " + f.status + ", " + f.contentType + ", " + f.body.length + " bytes");
                    if (i == 0 || f.body.length > 0) {
                        i++;
                    } else {
                        Thread.sleep(frameIntervalMs);
                    }
                } catch (IOException e) {
                    log("audio.wav " + (i + 1) + " failed: " + e);
                    i++;
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        private Fetched fetch(String path, int limit) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + LOOPBACK + ":" + port + path).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("User-Agent", RECEIVER_USER_AGENT);
            conn.setRequestProperty("Sound", "true");
            try {
                int status = conn.getResponseCode();
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buf = new byte[8192];
                        int n;
                        while (running && out.size() < limit && (n = stream.read(buf, 0, Math.min(buf.length, limit - out.size()))) != -1) {
                            out.write(buf, 0, n);
                        }
                    } catch (SocketTimeoutException timeout) {
                        // a live stream that paused: keep what arrived
                    }
                }
                Fetched fetched = new Fetched(status, conn.getContentType(), out.toByteArray());
                fetched.soundPermission = "true".equals(conn.getHeaderField("SoundPermission"));
                return fetched;
            } finally {
                conn.disconnect();
            }
        }
    }

    private static final class Fetched {
        final int status;
        final String contentType;
        final byte[] body;
        boolean soundPermission;

        Fetched(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    // ---- helpers ----

    private void log(String message) {
        log.add(message);
        System.out.println("[roku-stand-in] " + message);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        int ssdpPort = 1900;
        int ecpPort = 8060;
        List<String> apps = new ArrayList<>();
        String name = null;
        String model = null;
        String power = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--ssdp-port": ssdpPort = Integer.parseInt(args[i + 1]); break;
                case "--ecp-port": ecpPort = Integer.parseInt(args[i + 1]); break;
                case "--apps": Collections.addAll(apps, args[i + 1].split(",")); break;
                case "--name": name = args[i + 1]; break;
                case "--model": model = args[i + 1]; break;
                case "--power-mode": power = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        RokuDeviceStandIn device = new RokuDeviceStandIn(ssdpPort, ecpPort);
        for (String app : apps) {
            if (!app.trim().isEmpty()) {
                device.installApp(app.trim());
            }
        }
        if (name != null) device.setFriendlyName(name);
        if (model != null) device.setModelName(model);
        if (power != null) device.setPowerMode(power);
        device.start();
        System.out.println("[roku-stand-in] point discovery at it: -Dconnectsdk.ssdp.target=" + device.getSearchTarget()
                + "   installed channels: " + device.getInstalledApps());
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            device.stop();
            done.countDown();
        }));
        done.await();
    }
}
