/*
 * A task that completes once, with either a result or an exception, and then calls its listeners.
 * complete, result and exception are read and written under lock, and listeners are flushed
 * outside the lock after completion. Each add method also flushes when the task is already
 * complete, so a listener added late still runs. setResult and setException fail the state check
 * on a second completion, while the trySet methods return false instead.
 */
package app.tasks;

import java.util.concurrent.Executor;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.RuntimeExecutionException;

final class TaskImpl<ResultT> extends Task<ResultT> {
    /**
     * Once set to true it never goes back to false. result and exception are written only in the
     * same locked block that sets it.
     */
    private boolean complete;
    private Object result;
    private Exception exception;
    private final Object lock = new Object();
    private final ListenerQueue listeners = new ListenerQueue();

    private final void checkComplete() {
        Preconditions.checkState(this.complete, "Task is not yet complete");
    }

    private final void checkNotComplete() {
        Preconditions.checkState(!this.complete, "Task is already complete");
    }

    private final void notifyIfComplete() {
        // The lock only covers reading complete. The flush below runs outside it, so listener code
        // is not called while holding the lock.
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        listeners.flush(this);
    }

    @Override
    public final Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> onCompleteListener) {
        // Complete listeners always use the main-thread executor; no executor can be passed in.
        listeners.add(new CompleteDispatcher(TaskExecutors.MAIN_THREAD, onCompleteListener));
        notifyIfComplete();
        return this;
    }

    @Override
    public final Task<ResultT> addOnFailureListener(Executor executor, OnFailureListener onFailureListener) {
        listeners.add(new FailureDispatcher(executor, onFailureListener));
        notifyIfComplete();
        return this;
    }

    @Override
    public final Task<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> onSuccessListener) {
        listeners.add(new SuccessDispatcher(executor, onSuccessListener));
        notifyIfComplete();
        return this;
    }

    @Override
    public final Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    @Override
    public final ResultT getResult() {
        synchronized (this.lock) {
            // Fails the state check before completion. After a failure it throws
            // RuntimeExecutionException wrapping the stored exception.
            checkComplete();
            if (this.exception != null) {
                throw new RuntimeExecutionException(this.exception);
            }
            return (ResultT) this.result;
        }
    }

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.complete;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            // Only a non-null exception marks failure, so a task completed by setException(null)
            // reports success here.
            return this.complete && this.exception == null;
        }
    }

    /**
     * On a second completion, checkNotComplete throws before anything is written, so the first
     * outcome stays.
     */
    public final void setException(Exception exception) {
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.flush(this);
    }

    public final void setResult(Object object) {
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.result = object;
        }
        this.listeners.flush(this);
    }

    /**
     * If two threads race to complete the task, the lock lets only the first write its outcome and
     * flush. The other gets false.
     */
    public final boolean trySetException(Exception exception) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.flush(this);
        return true;
    }

    /**
     * Works like trySetException, but stores a result instead.
     */
    public final boolean trySetResult(Object object) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = object;
        }
        this.listeners.flush(this);
        return true;
    }
}
