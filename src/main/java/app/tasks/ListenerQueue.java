/*
 * A first-in, first-out queue of dispatch callbacks, drained in the order they were added.
 */
package app.tasks;

import java.util.ArrayDeque;

/**
 * Listeners waiting for a task. Each is handed the task once, when flush runs after completion.
 */
final class ListenerQueue {
    interface Listener {
        void dispatch(Task task);
    }

    private final Object lock = new Object();
    private final ArrayDeque<Listener> queue = new ArrayDeque<>();

    void add(Listener listener) {
        synchronized (lock) {
            queue.add(listener);
        }
    }

    void flush(Task task) {
        while (true) {
            Listener listener;
            synchronized (lock) {
                // Each listener is removed under the lock but dispatched outside it. A listener
                // that adds another entry therefore does not block, and the new entry is handed
                // the task in the same flush.
                listener = queue.poll();
            }
            if (listener == null) {
                return;
            }
            listener.dispatch(task);
        }
    }
}
