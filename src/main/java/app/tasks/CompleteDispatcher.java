/*
 * A ListenerQueue entry that passes the task to an OnCompleteListener through its executor on
 * every dispatch, whether the task succeeded or failed.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class CompleteDispatcher implements ListenerQueue.Listener {
    private final Executor executor;
    private final OnCompleteListener listener;

    CompleteDispatcher(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void dispatch(Task task) {
        executor.execute(() -> listener.onComplete(task));
    }
}
