package com.amazon.whisperlink.port.android.transport;

import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * TLocalSocket implements a TTransport using Android's LocalSockets.
 */
public class TLocalSocket extends TIOStreamTransport {

    private static final String TAG = "TLocalSocket";
    /**
     * 64 KiB send and receive buffers.
     */
    private static final int RECEIVE_BUFFER_SIZE = 65536;
    private static final int SEND_BUFFER_SIZE = 65536;

    protected int numReads;
    protected LocalSocket socket_;
    protected String service;
    protected boolean isClient;
    /**
     * Each blocking read or write waits at most this many milliseconds. The caller's timeout is
     * counted in these slices.
     */
    public static final int DEFAULT_TIMEOUT_BLOCK = 500;
    private volatile boolean open;

    /**
     * Creates a new LocalClientSocket connected to the given service.
     * @param service The service to connect to.
     * @param timeout The timeout value.
     * @throws TTransportException If there was an error connecting.
     */
    public TLocalSocket(String service, int timeout) throws TTransportException {
        this(service, new LocalSocket(), timeout, true);
    }

    /**
     * TLocalSocket creates a new Local socket using Listener Socket.
     *
     * @param service The service to connect to.
     * @param socket Underlying LocalSocket.
     * @param timeout timeout for local socket.
     * @throws TTransportException if there was an error with the underlying TSocket
     */
    public TLocalSocket(String service, LocalSocket socket, int timeout) throws TTransportException {
       this(service, socket, timeout, false);
    }

    /**
     * TLocalSocket creates a new Local socket.
     *
     * @param service The listener to connect to.
     * @param socket Underlying LocalSocket.
     * @param timeout timeout for local socket
     * @param isClient were we an initiator or listener of this socket?
     * @throws TTransportException if there was an error with the underlying TSocket
     */
    public TLocalSocket(String service, LocalSocket socket, int timeout, boolean isClient) throws TTransportException {
        this.socket_ = socket;
        // Retry budget in 500 ms slices, e.g. 2000 ms gives 4. Any timeout below 500 gives 0,
        // which read() and write() treat as unlimited retries.
        numReads = timeout / DEFAULT_TIMEOUT_BLOCK;
        this.service = service;
        this.isClient = isClient;

        // initialise socket unless we are a local client socket
        if (!isClient) {
            init();
            open = true;
        } else {
            open = false;
        }
    }

    /**
     * Opens the socket.
     *
     * @throws TTransportException if there was a problem opening the socket.
     */
    @Override
    public void open() throws TTransportException {
        if (open) {
            throw new TTransportException(TTransportException.ALREADY_OPEN,
                    "Socket already connected.");
        }

        LocalSocketAddress address;
        try {
            address = new LocalSocketAddress(service);
            socket_.connect(address);
            // Connected sockets get their streams. Any failure closes the socket before throwing
            // NOT_OPEN.
            open = socket_.isConnected();
            if (open) {
                init();
            } else {
                close();
                throw new TTransportException(TTransportException.NOT_OPEN,
                        "Unable to connect to client socket");
            }
        } catch (IOException iox) {
            close();
            throw new TTransportException(TTransportException.NOT_OPEN, iox);
        }
    }

    private void init() throws TTransportException {
        try {
            // Setting the timeout or buffers may fail; this is only logged and the socket is used
            // with its defaults.
            socket_.setSoTimeout(DEFAULT_TIMEOUT_BLOCK);
            socket_.setSendBufferSize(SEND_BUFFER_SIZE);
            socket_.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
        } catch (IOException x) {
            Log.warning(TAG, "Could not configure socket.", x);
        }

        // Initialize the streams
        try {
            inputStream_ = socket_.getInputStream();
            outputStream_ = socket_.getOutputStream();
        } catch (IOException iox) {
            close();
            throw new TTransportException(TTransportException.NOT_OPEN, iox);
        }
    }

    /**
     * Closes the socket.
     */
    @Override
    public void close() {
        // The flag is cleared first so a concurrent read reports END_OF_FILE. Buffered output is
        // flushed before the streams close, and a failed flush does not stop the close.
        open = false;
        try {
            if (outputStream_ != null) {
                flush();
            }
        } catch (TTransportException tte) {
            Log.warning(TAG, "Failed to flush stream", tte);
        }
        super.close();
        if (socket_ != null) {
            try {
                socket_.close();
            } catch (IOException iox) {
                Log.warning(TAG, "Could not close socket.", iox);
            }
        }
    }

    /**
     *  Reads from the underlying input stream if not null.
     *  @param buf      Buffer to read from
     *  @param off      Offeset into buffer
     *  @param len      number of bytes to read into buffer
     *  @return the number of bytes actually read
     *  @throws TTransportException if there was an error reading
     *  data
     */
    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        int numZeroBytesRead = 0;
        // A null stream means NOT_OPEN while still flagged open, and END_OF_FILE after close().
        if (inputStream_ == null) {
            if (open) {
                throw new TTransportException(TTransportException.NOT_OPEN,
                        "Cannot read from null inputStream");
            } else {
                throw new TTransportException(TTransportException.END_OF_FILE,
                        "Socket was closed already");
            }
        }

        while (true) {
            try {
                int bytesRead = inputStream_.read(buf, off, len);
                // -1 becomes END_OF_FILE. A TTransportException is not an IOException, so the
                // retry handler below does not catch it.
                if (bytesRead >= 0) {
                    return bytesRead;
                }
                throw new TTransportException(TTransportException.END_OF_FILE);
            } catch (IOException iox) {
                // "Try again" is the EAGAIN text raised when a 500 ms slice passes with no data.
                // Each one is retried until numReads slices have passed, or forever when numReads
                // is 0. Other IO errors end the read as END_OF_FILE.
                if (numReads == 0 || numZeroBytesRead < numReads) {
                    if (iox.getMessage().trim().equals("Try again")) {
                        numZeroBytesRead++;
                        continue;
                    }
                }
                Log.debug(TAG, "EOF reached after reading " + numReads + " times.");
                throw new TTransportException (TTransportException.END_OF_FILE, iox.getMessage(), iox);
            } catch (NullPointerException npe) {
                Log.error(TAG, "TLocalSocket is closed, and input stream is null");
                throw new TTransportException(TTransportException.END_OF_FILE);
            }
        }
    }

    /**
     * Writes to the underlying output stream if not null.
     * @param buf       Buffer to write from
     * @param off       Offset within buffer
     * @param len       Number of bytes to write from buffer
     * @throws TTransportException if there was an error writing data
     */
    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (outputStream_ == null) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Cannot write to null outputStream");
        }

        int numZeroBytesWritten = 0;
        while (true) {
            try {
                outputStream_.write(buf, off, len);
                break;
            } catch (IOException iox) {
                // Writes reuse the read retry budget. Here the message is compared untrimmed.
                if (numReads == 0 || numZeroBytesWritten < numReads) {
                    if (iox.getMessage().equals("Try again")) {
                        numZeroBytesWritten++;
                        continue;
                    }
                }
                throw new TTransportException(TTransportException.NOT_OPEN, iox);
            } catch (NullPointerException npe) {
                Log.error(TAG, "TLocalSocket is closed, and output stream is null");
                throw new TTransportException(TTransportException.NOT_OPEN);
            }
        }
    }

    // Can only get the peer name dynamically, package name at runtime
    public String getPeerAppId() {
        try {
            PackageManager pm = PlatformManager.getPlatformManager().getFeature(AndroidApplicationContext.class).getAndroidContext().getPackageManager();
            int uid = socket_.getPeerCredentials().getUid();
            String[] packageNames = pm.getPackagesForUid(uid);
            if (packageNames != null && packageNames.length > 0) {
                return packageNames[0];
            }
            Log.error(TAG, "Unable to get peer package name on LocalSocket");
        } catch (Exception e) {
            Log.error(TAG, "Unable to get peer credentials or name for uid on LocalSocket", e);
        }
        return null;
    }

    @Override
    public boolean isOpen() {
       return open;
    }
}
