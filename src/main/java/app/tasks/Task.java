/*
 * Abstract read side of an asynchronous result: callers query its state, result or exception and
 * attach success, failure or completion listeners. Each add method returns a Task, so calls can be
 * chained. TaskCompletionSource is the side that supplies the outcome.
 */
package app.tasks;

public abstract class Task<TResult> {
        public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> onCompleteListener);
        public abstract Task<TResult> addOnFailureListener(OnFailureListener onFailureListener);
        public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> onSuccessListener);
        public abstract Exception getException();
        public abstract TResult getResult();
        public abstract boolean isCanceled();
        public abstract boolean isComplete();
}
