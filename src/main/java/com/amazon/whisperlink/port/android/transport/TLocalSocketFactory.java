/*
 * Communication-channel factory for the "unx" channel, producing client and server transports over
 * Android local sockets named by an immutable id. Secure variants use the same id with ".secure"
 * appended, so secure and plain endpoints listen and connect at separate names. Ordering against
 * other factories is delegated to TransportFeatures, which here carry priority 0 and are created
 * on first request. start and stop do nothing.
 */
package com.amazon.whisperlink.port.android.transport;

import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TLocalSocketFactory implements TInternalCommunicationChannelFactory {
    public static final String COMM_CHANNEL_ID = "unx";
    private static final String SECURE_ID = ".secure";
    private static final int PRIORITY = 0;

    private TransportFeatures features;

    public TLocalSocketFactory() {
    }

    @Override
    public TServerTransport getSecureServerTransport(String immutableId, int timeout) throws TTransportException {
        // For id "abc" the listener binds "abc.secure", the same name getSecureTransport connects
        // to.
        return new TLocalServerSocket(immutableId + SECURE_ID, timeout);
    }

    @Override
    public TServerTransport getServerTransport(String immutableId, int timeout) throws TTransportException {
        return new TLocalServerSocket(immutableId, timeout);
    }

    @Override
    public String getCommunicationChannelId() {
        return COMM_CHANNEL_ID;
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public TTransport getSecureTransport(String immutableId, int timeout) throws TTransportException {
        return new TLocalSocket(immutableId + SECURE_ID, timeout);
    }

    @Override
    public TTransport getTransport(String immutableId, int timeout) throws TTransportException {
        // The returned client is not connected yet; the caller must call open.
        return new TLocalSocket(immutableId, timeout);
    }

    @Override
    public int compareTo(TCommunicationChannelFactory that) {
        // Compares only the two factories' transport features.
        return getTransportFeatures().compareTo(that.getTransportFeatures());
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        if(features == null) {
            features = new TransportFeatures();
            features.setPriority(PRIORITY);
        }
        return features;
    }

    @Override
    public void start() {
        // no-op
    }

    @Override
    public void stop() {
        // no-op
    }
}
