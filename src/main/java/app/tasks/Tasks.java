/*
 * Static helpers that build already-completed tasks and block until a task finishes. await returns
 * at once for a completed task. Otherwise it attaches a BlockingCallback as both the success and
 * failure listener on the AWAIT executor, waits on its latch, and then returns the result or
 * throws.
 */
package app.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import com.google.android.gms.common.internal.Preconditions;

public final class Tasks {
    private static void attachWaiter(Task task, TaskCallback callback) {
        Executor executor = TaskExecutors.AWAIT;
        task.addOnSuccessListener(executor, callback);
        task.addOnFailureListener(executor, callback);
    }

    public static <ResultT> ResultT await(Task<ResultT> task) throws InterruptedException, ExecutionException {
        Preconditions.checkNotNull(task, "Task must not be null");
        if (task.isComplete()) {
            return (ResultT) getResultOrThrow(task);
        }
        // The waiter only signals completion. The outcome is read back from the task after await
        // returns.
        BlockingCallback waiter = new BlockingCallback(null);
        attachWaiter(task, waiter);
        waiter.await();
        return (ResultT) getResultOrThrow(task);
    }

    public static Task forException(Exception exception) {
        TaskImpl task = new TaskImpl();
        task.setException(exception);
        return task;
    }

    public static Task forResult(Object object) {
        TaskImpl task = new TaskImpl();
        task.setResult(object);
        return task;
    }

    private static Object getResultOrThrow(Task task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        // A failed task surfaces as an ExecutionException whose cause is the task's exception.
        throw new ExecutionException(task.getException());
    }
}
