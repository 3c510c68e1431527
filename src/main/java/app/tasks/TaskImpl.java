/*
 * Keeps one outcome behind a lock and hands listeners to a CompletionQueue, with callbacks built
 * on UiExecutor.uiExecutor. Adding a listener enqueues it and dispatches at once if the task is
 * done. The first trySet call records the outcome and dispatches what is queued. Later set calls
 * return false, or throw in the strict forms.
 */
package app.tasks;

/**
 * The task behind TaskCompletionSource: set once, with a result or an exception. It counts as
 * complete only with a result, which is what the success and failure callbacks test.
 */
final class TaskImpl<TResult> extends Task<TResult> {

    private final Object lock = new Object();
    private final CompletionQueue<TResult> queue = new CompletionQueue<>();
    private boolean done;
    private TResult result;
    private Exception exception;

    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return add(new OnCompleteCallback<>(UiExecutor.uiExecutor, listener));
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return add(new OnFailureCallback<TResult>(UiExecutor.uiExecutor, listener));
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return add(new OnSuccessCallback<TResult>(UiExecutor.uiExecutor, listener));
    }

    private Task<TResult> add(TaskListener<TResult> listener) {
        // The listener is queued before the done check. One added while completion runs is
        // therefore reached either here or by the dispatch in trySet.
        queue.enqueue(listener);
        synchronized (lock) {
            if (!done) {
                return this;
            }
        }
        // Dispatch runs after the lock is released.
        queue.dispatch(this);
        return this;
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            if (!done) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // A stored failure is thrown wrapped in TaskException instead of returning a
                // result.
                throw new TaskException(exception);
            }
            return result;
        }
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            // A failed task reports false here, although getResult no longer throws
            // IllegalStateException for it.
            return done && exception == null;
        }
    }

    void setResult(TResult value) {
        // This is the strict form: a second outcome throws instead of returning false.
        if (!trySetResult(value)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    void setException(Exception e) {
        if (!trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    boolean trySetResult(TResult value) {
        synchronized (lock) {
            if (done) {
                return false;
            }
            // The check and the set happen under one lock, so only one of several competing trySet
            // calls wins.
            done = true;
            result = value;
        }
        queue.dispatch(this);
        return true;
    }

    boolean trySetException(Exception e) {
        synchronized (lock) {
            if (done) {
                return false;
            }
            done = true;
            exception = e;
        }
        queue.dispatch(this);
        return true;
    }
}
