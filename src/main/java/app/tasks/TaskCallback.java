package app.tasks;

/**
 * A listener for both outcomes of a task.
 */
interface TaskCallback extends OnSuccessListener<Object>, OnFailureListener {
}
