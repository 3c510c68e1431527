/*
 * Callback that receives the result OnSuccessRunnable reads with task.getResult().
 */
package app.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
