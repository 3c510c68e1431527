/*
 * Producer side of a Task: it owns one TaskImpl created along with the source and returns that
 * same instance from getTask. Each set and trySet call is forwarded to it, and the trySet forms
 * pass back its boolean.
 */
package app.tasks;

public class TaskCompletionSource<TResult> {
    public Task<TResult> getTask() {
        return this.task;
    }

    public void setException(Exception exc) {
        this.task.setException(exc);
    }

    public void setResult(TResult result) {
        this.task.setResult(result);
    }

    public boolean trySetException(Exception exc) {
        return this.task.trySetException(exc);
    }

    public boolean trySetResult(TResult result) {
        return this.task.trySetResult(result);
    }

    private final TaskImpl<TResult> task = new TaskImpl<>();
}
