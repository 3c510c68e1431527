/*
 * Passes task.getException() to the parent's OnFailureListener while holding the parent's lock,
 * and does nothing once that listener is null.
 */
package app.tasks;

final class OnFailureRunnable implements Runnable {

    OnFailureRunnable(OnFailureCallback onFailureCallback, Task task) {
        this.parent = onFailureCallback;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (parent.lock) {
            if (parent.listener != null) {
                parent.listener.onFailure(task.getException());
            }
        }
    }

    private final Task task;
    private final OnFailureCallback parent;
}
