/*
 * Adapts an OnSuccessListener to TaskListener, posting an OnSuccessRunnable to its executor only
 * when the task reports isComplete.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class OnSuccessCallback<TResult> implements TaskListener<TResult> {
    public OnSuccessCallback(Executor executor, OnSuccessListener<? super TResult> onSuccessListener) {
        this.executor = executor;
        this.listener = onSuccessListener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        if (task.isComplete()) {
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            executor.execute(new OnSuccessRunnable(this, task));
        }
    }

    final Object lock = new Object();
    private final Executor executor;

    /**
     * The wildcard lets a listener for a supertype of TResult, such as Object, receive the result.
     */
    OnSuccessListener<? super TResult> listener;

}
