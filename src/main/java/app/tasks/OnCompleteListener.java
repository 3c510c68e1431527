/*
 * Callback that receives the task when its completion notification is run.
 */
package app.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> completedTask);
}
