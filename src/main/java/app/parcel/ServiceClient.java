/*
 * Holds a client's connection state under a private lock, together with the connection id counter
 * and the list of pending ClientMessages that package code reads directly. State changes go
 * through the static setState and replaceState helpers. setState only ever sets fallbackActive to
 * true, when state 3 is entered, and never back to false.
 */
package app.parcel;

import android.os.IInterface;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A client's connection to a service. States: 1 disconnected, 2 connecting, 3 connecting through the
 * local fallback, 4 connected, 5 suspended. connectionId grows with each new connection, so messages
 * sent for an older one can be told apart.
 */
class ServiceClient {
    interface ResultCallback {
        void onResult(ConnectionResult result);
    }

    interface SuspendCallbacks {
        void onSuspended(int cause);
    }

    final AtomicInteger connectionId = new AtomicInteger();
    final ResultCallback resultCallback;
    /**
     * Pending messages. ClientMessage synchronizes on this list itself, not on lock, when it adds
     * or removes an entry.
     */
    final ArrayList<ClientMessage> messages = new ArrayList<>();
    private final SuspendCallbacks suspendCallbacks;
    private final boolean localFallback;
    /**
     * Guards state, service and fallbackActive. lastResult is read and written without it.
     */
    private final Object lock = new Object();
    private int state = 1;
    private IInterface service;
    private ConnectionResult lastResult;
    private boolean fallbackActive;

    ServiceClient(ResultCallback resultCallback, SuspendCallbacks suspendCallbacks, boolean localFallback) {
        this.resultCallback = resultCallback;
        this.suspendCallbacks = suspendCallbacks;
        this.localFallback = localFallback;
    }

    boolean usesLocalFallback() {
        return localFallback;
    }

    boolean isConnecting() {
        synchronized (lock) {
            return state == 2 || state == 3;
        }
    }

    boolean isConnected() {
        synchronized (lock) {
            return state == 4;
        }
    }

    /**
     * Any failure drops back to state 1 and clears the service. The result argument is not stored.
     */
    void onConnectionFailed(ConnectionResult result) {
        setState(this, 1, null);
    }

    void onConnectionSuspended(int cause) {
    }

    static void setLastResult(ServiceClient client, ConnectionResult result) {
        client.lastResult = result;
    }

    static ConnectionResult getLastResult(ServiceClient client) {
        return client.lastResult;
    }

    static boolean shouldFallBack(ServiceClient client) {
        return client.localFallback;
    }

    static boolean isFallbackActive(ServiceClient client) {
        return client.fallbackActive;
    }

    static SuspendCallbacks getSuspendCallbacks(ServiceClient client) {
        return client.suspendCallbacks;
    }

    /**
     * Overwrites state and service together, so moving to a state with a null service, as
     * onConnectionFailed does, discards the previous one.
     */
    static void setState(ServiceClient client, int state, IInterface service) {
        synchronized (client.lock) {
            client.state = state;
            client.service = service;
            if (state == 3) {
                client.fallbackActive = true;
            }
        }
    }

    /** Moves to the new state only from the expected one; returns whether it moved. */
    static boolean replaceState(ServiceClient client, int expected, int state, IInterface service) {
        // The check and the change happen under one lock, so of two callers racing from the same
        // expected state only one succeeds. setState locks again, which Java's reentrant monitors
        // allow.
        synchronized (client.lock) {
            if (client.state != expected) {
                return false;
            }
            setState(client, state, service);
            return true;
        }
    }
}
