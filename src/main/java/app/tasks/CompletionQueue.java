/*
 * Holds pending TaskListeners and hands each one the task when dispatch runs. enqueue adds under a
 * shared lock; dispatch drains the queue, removing each listener before calling it outside the
 * lock, so each enqueued listener is called at most once.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class CompletionQueue<TResult> {

    public final void dispatch(Task<TResult> task) {
        TaskListener<TResult> taskListener;
        synchronized (this.lock) {
            // No queue means nothing was ever enqueued. The executing flag makes a second,
            // concurrent dispatch return at once, and the loop already running calls any listener
            // that was added.
            if (queue == null || executing) {
                return;
            }
            executing = true;
        }
        // Listeners are invoked outside the lock, one at a time
        while (true) {
            synchronized (this.lock) {
                taskListener = queue.poll();
                // executing is cleared under the same lock as the empty poll, so a listener
                // enqueued after that is handled by the next dispatch.
                if (taskListener == null) {
                    this.executing = false;
                    return;
                }
            }
            taskListener.onComplete(task);
        }
    }

    public final void enqueue(TaskListener<TResult> taskListener) {
        synchronized(this.lock) {
            if (this.queue == null) {
                this.queue = new ArrayDeque<TaskListener<TResult>>();
            }
            this.queue.add(taskListener);
        }
    }
    private final Object lock = new Object();

    private Queue<TaskListener<TResult>> queue;

    private boolean executing;
}
