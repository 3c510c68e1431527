/*
 * Package-internal notification type that CompletionQueue calls and the three callback classes
 * implement.
 */
package app.tasks;

interface TaskListener<TResult> {
    void onComplete(Task<TResult> task);
}
