/*
 * Task.addOnCompleteListener takes this interface, and CompleteDispatcher invokes it through an
 * executor.
 */
package app.tasks;

/**
 * Callback that receives a task once it has completed, whatever the outcome.
 */
public interface OnCompleteListener<ResultT> {
    public void onComplete(Task<ResultT> task);
}
