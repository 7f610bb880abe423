/*
 * Executors for task listeners: one posts each Runnable to the main Looper's queue, the other runs
 * it at once on the calling thread.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class TaskExecutors {
    /** Runs listeners on the main thread. */
    static final Executor MAIN_THREAD = new Handler(Looper.getMainLooper())::post;

    /** Runs listeners at once on the thread that completes the task, so a blocked waiter can wake. */
    static final Executor AWAIT = Runnable::run;

    private TaskExecutors() {
    }
}
