/*
 * Callback that receives the Exception OnFailureRunnable reads from the task.
 */
package app.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
