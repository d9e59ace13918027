/*
 * Thrift transport that reaches a peer over Wi-Fi Direct. open joins or reuses a peer-to-peer
 * group with the device at macAddress, waits for a connection listener to report the peer's IP
 * address, then opens a plain TSocket to that address and port. Reads, writes, flush and
 * read-timeout changes go to that TSocket once it exists; otherwise they do nothing, and read
 * returns -1. close shuts the TSocket, removes the group and unregisters the listener that open
 * added. The Wi-Fi Direct channel and manager come from a shared connection manager and are read
 * under its lock.
 */
package com.amazon.whisperlink.port.android.transport;

import android.annotation.TargetApi;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TWFDSocket extends TTransport {
    private static final String TAG = "TWFDSocket";
    /**
     * How long open() waits for the connection callback, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 20000;
    protected TSocket socket;
    private int port;
    /**
     * Connect timeout for the TCP socket, separate from the fixed wait for the Wi-Fi Direct link.
     */
    private final int connectTimeout;
    private int readTimeout;
    private String macAddress = null;
    private TWFDSocketFactory.ConnListener connectionListener;
    private TWFDSocketFactory factory;
    private WifiDirectConnectionManager mManager;

    public TWFDSocket(String macAddress, int port, TWFDSocketFactory factory, int connectTimeout,
            int readTimeout) {
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.macAddress = macAddress;
        this.factory = factory;
        mManager = factory.getCommunicationManager();
    }

    @Override
    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        tearDownSocket();
    }

    @Override
    public void flush() throws TTransportException {
        if (socket != null) {
            socket.flush();
        }
    }

    @Override
    public boolean isOpen() {
        return socket != null && socket.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        if (!mManager.isEnabled()) {
            throw new TTransportException("Wifi Direct is not enabled.");
        }
        // Each open registers a fresh listener with the factory so that it receives connection
        // events; tearDownSocket unregisters it.
        connectionListener = new TWFDSocketFactory.ConnListener(macAddress, factory.mManager);
        // register a connection handler
        factory.addConnectedListener(connectionListener);
        WifiP2pManager.Channel channel;
        WifiP2pManager manager;
        // Channel and manager are read together under the manager's lock so that they form one
        // consistent pair.
        synchronized (mManager) {
            channel = mManager.getChannel();
            manager = mManager.getManager();
        }
        // With an existing group, only the peer's connection info is requested; otherwise a
        // connect to the MAC is started. Both report to the same listener.
        if (mManager.isConnected()) {
            Log.debug(TAG, "is connected already");
            // network is created, use it
            manager.requestConnectionInfo(channel, connectionListener);
        } else {
            Log.debug(TAG, "not conencted, need to make a connection");
            // make a connection
            manager.connect(channel, WifiDirectConnectionManager.getConfig(macAddress), connectionListener);
        }
        // Waits up to 20 s for the listener to report connected. Interrupts are logged and waiting
        // resumes until the deadline.
        synchronized (connectionListener) {
            // remaining is recomputed from a fixed deadline after every wake, so interrupts or
            // early wakeups never stretch the total wait. A wake at 5 s leaves 15000 ms.
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
            long remaining = CONNECT_TIMEOUT;
            while (!connectionListener.isConnected() && remaining > 0) {
                try {
                    connectionListener.wait(remaining);
                } catch (InterruptedException e) {
                    Log.error(TAG, "Interrupted waiting for connect", e);
                }
                remaining = deadline - System.currentTimeMillis();
            }
        }
        if (connectionListener.isConnected()) {
            String connectHost = connectionListener.getTargetIpAddr();
            Log.debug(TAG, "target Ip address to connect to=" + connectHost);
            // If connected but no IP address is reported, socket stays null: open returns without
            // error and isOpen reports false.
            if (!StringUtil.isEmpty(connectHost)) {
                socket = new TSocket(connectHost, port, connectTimeout, readTimeout);
            }
        } else {
            throw new TTransportException("Failed to connect to remote Wifi Direct device!");
        }
        if (socket != null) {
            socket.open();
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        if (socket != null) {
            return socket.read(buf, off, len);
        }
        // -1 signals that no socket has been opened.
        return -1;
    }

    public void setReadTimeout(int timeout) {
        if (socket != null) {
            socket.setReadTimeout(timeout);
        }
    }

    /**
     * removeGroup completes asynchronously, and its result is only logged.
     */
    public void tearDownSocket() {
        WifiP2pManager.Channel channel;
        WifiP2pManager manager;
        synchronized (mManager) {
            channel = mManager.getChannel();
            manager = mManager.getManager();
        }
        // tear down the group, we only allow for one connection
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reason) {
                Log.debug(TAG, "removing group failed");
            }

            @Override
            public void onSuccess() {
                Log.debug(TAG, "removing group success");
            }

        });
        // The listener is null if open was never called.
        if (connectionListener != null) {
            factory.removeConnectedListenner(connectionListener);
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (socket != null) {
            socket.write(buf, off, len);
        }
    }

    /**
     * Sets only the final connectTimeout. Port, MAC address, factory and manager stay unset.
     */
    public TWFDSocket() {
        this.connectTimeout = 0;
    }
}
