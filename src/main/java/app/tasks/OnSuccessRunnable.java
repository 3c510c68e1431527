/*
 * Hands task.getResult() to the parent's OnSuccessListener while holding the parent's lock. Raw
 * types are used, so the result type is not checked here.
 */
package app.tasks;

final class OnSuccessRunnable implements Runnable {

    OnSuccessRunnable(OnSuccessCallback onSuccessCallback, Task task) {
        this.parent = onSuccessCallback;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (parent.lock) {
            if (parent.listener != null) {
                parent.listener.onSuccess(task.getResult());
            }
        }
    }

    private final Task task;
    private final OnSuccessCallback parent;
}
