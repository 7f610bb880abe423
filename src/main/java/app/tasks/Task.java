/*
 * Abstract contract for a one-shot outcome. Success, failure and completion listeners are
 * registered with methods that return the task for chaining, and the outcome is read through
 * getResult, getException and the two status checks.
 */
package app.tasks;

import java.util.concurrent.Executor;

/**
 * The outcome of an operation that completes once, with a result or an exception.
 */
public abstract class Task<ResultT> {
    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> onCompleteListener);

    public abstract Task<ResultT> addOnFailureListener(Executor executor, OnFailureListener onFailureListener);

    public abstract Task<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> onSuccessListener);

    public abstract Exception getException();

    public abstract ResultT getResult();

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();
}
