/*
 * A ListenerQueue entry that forwards only failed tasks to an OnFailureListener, by running a
 * FailureNotifier on its executor. Successful tasks are ignored.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class FailureDispatcher implements ListenerQueue.Listener {
    private final Executor executor;
    private final Object lock = new Object();
    private final OnFailureListener listener;

    FailureDispatcher(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * Static accessors give package code the lock and listener, which are otherwise private.
     */
    static Object getLock(FailureDispatcher dispatcher) {
        return dispatcher.lock;
    }

    static OnFailureListener getListener(FailureDispatcher dispatcher) {
        return dispatcher.listener;
    }

    @Override
    public void dispatch(Task task) {
        if (!task.isSuccessful()) {
            executor.execute(new FailureNotifier(this, task));
        }
    }
}
