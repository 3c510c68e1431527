/*
 * Calls the parent callback's OnCompleteListener with the task while holding the parent's lock, so
 * the listener field is read and used in one step; a null listener makes it do nothing.
 */
package app.tasks;

final class OnCompleteRunnable implements Runnable {
    OnCompleteRunnable(OnCompleteCallback onCompleteCallback, Task task) {
        this.parent = onCompleteCallback;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (parent.lock) {
            if (parent.listener != null) {
                parent.listener.onComplete(task);
            }
        }
    }

    private final Task task;
    private final OnCompleteCallback parent;
}
