/*
 * Callback that receives the result of a task that succeeded.
 */
package app.tasks;

public interface OnSuccessListener<ResultT> {
    public void onSuccess(ResultT result);
}
