/*
 * Adapts an OnCompleteListener to the TaskListener interface: when notified, it posts an
 * OnCompleteRunnable to its executor, which then calls the listener with the task.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class OnCompleteCallback<TResult> implements TaskListener<TResult> {
    public OnCompleteCallback(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        this.executor = executor;
        this.listener = onCompleteListener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // The null check only skips posting; OnCompleteRunnable checks listener again, under the
        // same lock, before calling it.
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new OnCompleteRunnable(this, task));
    }

    final Object lock = new Object();
    private final Executor executor;

    OnCompleteListener<TResult> listener;
}
