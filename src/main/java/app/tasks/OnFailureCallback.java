/*
 * Adapts an OnFailureListener to TaskListener, posting an OnFailureRunnable to its executor when
 * notified.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class OnFailureCallback<TResult> implements TaskListener<TResult> {

    public OnFailureCallback(Executor executor, OnFailureListener onFailureListener) {
        this.executor = executor;
        this.listener = onFailureListener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Posts only when the task reports neither isComplete nor isCanceled; in every other case
        // the notification is dropped.
        if (!task.isComplete() && !task.isCanceled()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            this.executor.execute(new OnFailureRunnable(this, task));
        }
    }

    final Object lock = new Object();
    private final Executor executor;

    OnFailureListener listener;
}
