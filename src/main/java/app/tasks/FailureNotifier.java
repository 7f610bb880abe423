/*
 * Runnable that passes the task's exception to the dispatcher's failure listener while holding the
 * dispatcher's lock. If no listener is set, run does nothing.
 */
package app.tasks;

final class FailureNotifier implements Runnable {
    final FailureDispatcher dispatcher;
    final Task task;

    FailureNotifier(FailureDispatcher dispatcher, Task task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (FailureDispatcher.getLock(dispatcher)) {
            if (FailureDispatcher.getListener(dispatcher) != null) {
                FailureDispatcher.getListener(dispatcher).onFailure(task.getException());
            }
        }
    }
}
