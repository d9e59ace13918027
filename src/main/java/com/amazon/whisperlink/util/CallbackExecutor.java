package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TTransportManager;

import java.util.ArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Used to execute callbacks on clients.
 */
@Deprecated
public class CallbackExecutor {

    private static final String TAG = "CallbackExecutor";
    public static final int MIN_WORKING_THREADS = 1;
    public static final int MAX_WORKING_THREADS = 3;

    private final ThreadPoolExecutor executor;
    private final ArrayList<DeviceCallback> callbacks;

    public CallbackExecutor() {
        this(MIN_WORKING_THREADS, MAX_WORKING_THREADS);
    }

    /**
     * With a SynchronousQueue nothing waits in a queue. Each task goes straight to a thread, and
     * the pool starts new threads up to maxThreads. Idle threads above minThreads end after 60
     * seconds. When all maxThreads are busy, the task runs on the thread calling execute.
     */
    public CallbackExecutor(int minThreads, int maxThreads) {
        SynchronousQueue<Runnable> workQueue = new SynchronousQueue<Runnable>();
        executor = new ThreadPoolExecutor(minThreads, maxThreads, 60,
                TimeUnit.SECONDS, workQueue, new ThreadPoolExecutor.CallerRunsPolicy());

        callbacks = new ArrayList<DeviceCallback>();

    }

    public void addCallback(DeviceCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(DeviceCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public void executeCallbacks(final CallbackExecutorHandler handler,
                                 final TServiceClientFactory<?> factory, final String protocol) {
        // The lock is held while tasks are submitted, so addCallback and removeCallback wait until
        // every callback has been handed to the pool. Tasks run outside the lock, except one that
        // finds all pool threads busy, which runs here on the caller's thread under the lock.
        synchronized (callbacks) {
            for (final DeviceCallback cb : callbacks) {
                executor.execute(new Runnable() {
                    public void run() {
                        TTransport transport = null;
                        try {
                            transport = wrapTransport(TTransportManager
                                    .getTransportManager().getTransport(cb, -1,
                                            protocol));

                            // A callback with no transport is only logged and skipped. Nothing is
                            // thrown.
                            if (transport == null) {
                                Log.error(
                                        TAG,
                                        "DeviceCallback transport not found: "
                                                + WhisperLinkUtil
                                                .printDeviceCallback(cb));
                            } else {
                                TProtocol clientProtocol = WhisperLinkUtil
                                        .convertStringToProtocol(protocol,
                                                transport);

                                TServiceClient client = factory
                                        .getClient(clientProtocol);

                                // The transport is opened only after the client is built. The
                                // finally block closes it in every case, including when open
                                // fails.
                                transport.open();
                                handler.executeConnection(client);
                            }
                        } catch (Exception e) {
                            // Every exception is caught here, so one failing callback never
                            // reaches the pool thread or affects the others.
                            Log.error(TAG, "Fail to execute callback", e);
                        } finally {
                            if (transport != null) {
                                transport.close();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Subclasses can override this to wrap the transport. The default returns it unchanged. The
     * result may be null, so an override must accept null.
     */
    public TTransport wrapTransport(TTransport transport) {
        return transport;
    }
}
