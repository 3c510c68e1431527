/*
 * Unchecked encoding failure that keeps the underlying exception itself and returns it from
 * getCause, not passing it to the superclass.
 */
package app.util.codec;

public class CodecException extends IllegalStateException {
    private Throwable cause;

    CodecException(String msg, Throwable cause) {
        super(msg);

        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
