// Replacement of Connect SDK (com.connectsdk), written for this app: not the real library.
// Talks Roku ECP over HTTP to http://<ip>:<port>: launch a channel with parameters, keypresses
// (Home, Select, PowerOn) and /query/device-info, read with the app's RokuDeviceInfoParser.
package com.connectsdk.service;

import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Dispatch;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.roku.RokuDeviceInfoParser;
import com.connectsdk.service.sessions.LaunchSession;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

public class RokuService extends DeviceService implements Launcher {
    public static final String ID = "Roku";
    private static final String TAG = "RokuService";
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 5000;

    public RokuService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    @Override
    public String getServiceName() {
        return ID;
    }

    /** http://ip:port of the device's ECP server (port 8060 when the description has none). */
    public String getBaseUrl() {
        int port = serviceDescription.getPort() > 0 ? serviceDescription.getPort() : 8060;
        return "http://" + serviceDescription.getIpAddress() + ":" + port;
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        final String appId = appInfo.getId();
        final String path = "/launch/" + encode(appId) + queryString(params);
        Dispatch.background(() -> {
            try {
                post(path);
                deliverSuccess(listener, new LaunchSession(appId, this));
            } catch (ServiceCommandError e) {
                deliverError(listener, e);
            }
        });
    }

    /** ECP has no "close channel" command: Home leaves the running channel. */
    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        keypress("Home", launchSession, listener);
    }

    public void sendHome() {
        keypress("Home", null, null);
    }

    public void sendSelect() {
        keypress("Select", null, null);
    }

    /**
     * Reads the power mode from /query/device-info and sends the PowerOn key unless the device
     * already reports "PowerOn". The listener gets the power mode read before.
     */
    public void sendPowerOn(ResponseListener<Object> listener) {
        Dispatch.background(() -> {
            try {
                String powerMode = queryDeviceInfo().get("power-mode");
                if (!"PowerOn".equals(powerMode)) {
                    post("/keypress/PowerOn");
                }
                deliverSuccess(listener, powerMode);
            } catch (ServiceCommandError e) {
                deliverError(listener, e);
            }
        });
    }

    /**
     * Blocking GET /query/device-info. The map holds the elements read (friendly-device-name,
     * user-device-name, model-name, model-number, vendor-name, serial-number, udn, power-mode).
     * Call it off the main thread.
     */
    public Map<String, String> queryDeviceInfo() throws ServiceCommandError {
        HttpURLConnection conn = null;
        try {
            conn = open("/query/device-info", "GET");
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw httpError(conn, code);
            }
            DeviceInfoReader reader = new DeviceInfoReader();
            try (InputStream in = conn.getInputStream()) {
                SAXParserFactory.newInstance().newSAXParser().parse(in, reader);
            }
            reader.fields.put("power-mode", reader.getPowerMode());
            return reader.fields;
        } catch (IOException e) {
            throw connectError(e);
        } catch (ServiceCommandError e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceCommandError(0, "device-info not readable: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void keypress(String key, Object result, ResponseListener<Object> listener) {
        Dispatch.background(() -> {
            try {
                post("/keypress/" + key);
                deliverSuccess(listener, result);
            } catch (ServiceCommandError e) {
                if (listener == null) {
                    Log.w(TAG, "keypress " + key + " failed: " + e.getMessage());
                }
                deliverError(listener, e);
            }
        });
    }

    /** Blocking ECP POST with an empty body; a non-2xx answer or no answer throws. */
    private void post(String path) throws ServiceCommandError {
        HttpURLConnection conn = null;
        try {
            conn = open(path, "POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(0);
            try (OutputStream out = conn.getOutputStream()) {
                out.flush();
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw httpError(conn, code);
            }
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                while (in.read(buf) != -1) {
                    // drain
                }
            }
        } catch (IOException e) {
            throw connectError(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setUseCaches(false);
        return conn;
    }

    private ServiceCommandError httpError(HttpURLConnection conn, int code) throws IOException {
        String message = conn.getResponseMessage();
        return new ServiceCommandError(code, message != null && !message.isEmpty() ? message : "HTTP " + code);
    }

    private ServiceCommandError connectError(IOException e) {
        return new ServiceCommandError(0, "failed to connect to " + getBaseUrl() + " (" + e + ")");
    }

    private static <T> void deliverSuccess(ResponseListener<T> listener, T result) {
        if (listener != null) {
            Dispatch.main(() -> listener.onSuccess(result));
        }
    }

    private static void deliverError(ResponseListener<?> listener, ServiceCommandError error) {
        if (listener != null) {
            Dispatch.main(() -> listener.onError(error));
        }
    }

    @SuppressWarnings("unchecked")
    private static String queryString(Object params) {
        Map<String, String> pairs = new HashMap<>();
        if (params instanceof JSONObject) {
            JSONObject json = (JSONObject) params;
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                pairs.put(key, json.optString(key));
            }
        } else if (params instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) params).entrySet()) {
                pairs.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            sb.append(sb.length() == 0 ? '?' : '&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's parser reads power-mode; this reader also keeps the name elements. */
    static final class DeviceInfoReader extends RokuDeviceInfoParser {
        private static final String[] KEPT = {"friendly-device-name", "user-device-name", "model-name",
                "model-number", "vendor-name", "serial-number", "udn"};
        final Map<String, String> fields = new HashMap<>();
        private final StringBuilder text = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes) {
            text.setLength(0);
            super.startElement(uri, localName, qName, attributes);
        }

        /** SAX may hand an element's text over in pieces; they are joined here. */
        @Override
        public void characters(char[] c, int start, int length) {
            text.append(c, start, length);
            value = text.toString();
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            for (String name : KEPT) {
                if (name.equalsIgnoreCase(qName) && value != null) {
                    fields.put(name, value);
                }
            }
            super.endElement(uri, localName, qName);
            text.setLength(0);
        }
    }
}
