/*
 * Unchecked exception that wraps another Throwable as its cause.
 */
package app.tasks;

public class TaskException extends RuntimeException {
    public TaskException(Throwable throwable) {
        super(throwable);
    }
}
