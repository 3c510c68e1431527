/*
 * Converts a throwable of type T into a pair of an integer and a string.
 */
package app.media.watch;

import android.util.Pair;

public interface ExceptionMapper<T extends Throwable> {
    Pair<Integer, String> mapException(T throwable);
}
