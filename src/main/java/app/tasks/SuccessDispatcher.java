/*
 * A ListenerQueue entry that forwards only successful tasks to an OnSuccessListener, by running a
 * SuccessNotifier on its executor. Failed tasks are ignored.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class SuccessDispatcher implements ListenerQueue.Listener {
    private final Executor executor;
    private final Object lock = new Object();
    private final OnSuccessListener listener;

    SuccessDispatcher(Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * Static accessors give package code the lock and listener, which are otherwise private.
     */
    static Object getLock(SuccessDispatcher dispatcher) {
        return dispatcher.lock;
    }

    static OnSuccessListener getListener(SuccessDispatcher dispatcher) {
        return dispatcher.listener;
    }

    @Override
    public void dispatch(Task task) {
        if (task.isSuccessful()) {
            executor.execute(new SuccessNotifier(this, task));
        }
    }
}
