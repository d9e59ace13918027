/*
 * Thrift server transport that accepts Android local-socket connections on a named address and
 * wraps each one in a TLocalSocket. The constructor binds at once, so listen has nothing to do.
 * acceptImpl blocks in accept. close, which interrupt also uses, unblocks it by connecting a
 * throwaway client to the same address before closing the listener. A null serverSocket_ marks the
 * transport as closed.
 */
package com.amazon.whisperlink.port.android.transport;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A TServerTransport that runs over Local Server sockets in Android. A LocalServerSocket binds to
 * an abstract-namespace name rather than a filesystem path.
 */
public class TLocalServerSocket extends TServerTransport {

    private static final String TAG = "TLocalServerSocket";
    private LocalServerSocket serverSocket_ = null;
    /**
     * Passed to every accepted TLocalSocket, which divides it into retry counts.
     */
    private int clientTimeout_ = 0;

    /**
     * Creates a new LocalServerSocket with the given service name and client timeout.
     * @param service
     * @param clientTimeout
     * @throws TTransportException
     */
    public TLocalServerSocket(String service, int clientTimeout) throws TTransportException {
        Log.debug(TAG, "creating server socket");
        try {
            // This NullPointerException is not an IOException, so it escapes the catch below
            // unchanged.
            if (service == null) {
                throw new NullPointerException("service name cannot be null.");
            }
            clientTimeout_ = clientTimeout;
            serverSocket_ = new LocalServerSocket(service);
        } catch (IOException ioe) {
            serverSocket_ = null;
            ioe.printStackTrace();
            throw new TTransportException("Could not create ServerSocket on '" + service + "'.");
        }
    }

    public void listen() throws TTransportException
    {
        // Not used for Local (Unix) Sockets
    }

    @Override
    public TLocalSocket acceptImpl() throws TTransportException {
        if  (serverSocket_ == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No underlying server socket.");
        }

        try {
            final LocalSocket socket = serverSocket_.accept();

            // The field is read again after accept returns, because close may have cleared it
            // while accept was blocked. In that case the caller gets null, not a socket.
            final LocalServerSocket localServerSocket = serverSocket_;
            if (localServerSocket == null) {
                return null;
            } else {
                // The accepted socket is named after the server's own address name.
                return new TLocalSocket(localServerSocket.getLocalSocketAddress().getName(), socket, clientTimeout_);
            }
        } catch (IOException iox) {
            throw new TTransportException(iox);
        }
    }

    public void close() {
        if (serverSocket_ != null) {
            try {
                LocalSocketAddress address = serverSocket_.getLocalSocketAddress();
                // A short connection to our own address wakes any thread blocked in accept so that
                // it can return.
                LocalSocket localSocket = new LocalSocket();
                localSocket.connect(address);
                localSocket.close();
                if (serverSocket_ != null) {
                    serverSocket_.close();
                } else {
                    Log.error(TAG, "Server socket interrupted, server socket is null");
                }
            } catch (IOException iox) {
                Log.error(TAG, "Could not close server socket.", iox);
            } finally {
                // Runs even when closing fails, so a later accept fails with NOT_OPEN and a
                // repeated close does nothing.
                serverSocket_ = null;
            }
        }
    }

    @Override
    public void interrupt() {
        this.close();
    }
}
