/*
 * Ties a one-shot Runnable to a ServiceClient. From construction until deliver or unregister runs,
 * the message sits in that client's messages list, which is guarded by the list's own monitor.
 */
package app.parcel;

/**
 * A message queued for a client, delivered at most once. It stays registered with the client until
 * it is delivered or released.
 */
class ClientMessage {
    private final ServiceClient client;
    private Runnable listener;

    ClientMessage(ServiceClient client, Runnable listener) {
        this.client = client;
        this.listener = listener;
        synchronized (client.messages) {
            client.messages.add(this);
        }
    }

    void deliver() {
        Runnable pending;
        // The listener is taken and cleared under this object's lock, so concurrent deliver or
        // cancel calls run it at most once. It runs outside the lock.
        synchronized (this) {
            pending = listener;
            listener = null;
        }
        if (pending != null) {
            pending.run();
        }
        unregister();
    }

    synchronized void cancel() {
        listener = null;
    }

    void unregister() {
        synchronized (client.messages) {
            client.messages.remove(this);
        }
    }
}
