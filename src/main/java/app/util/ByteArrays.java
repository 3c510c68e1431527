/*
 * Null-tolerant helpers for hashing and comparing byte arrays by content.
 */
package app.util;

public final class ByteArrays {

    public static int hash(byte[] arr) {
        if (arr == null) {
            return 0;
        }

        int result = arr.length + 1;
        int idx = arr.length;
        while (--idx >= 0) {
            // Folds bytes from last to first, seeded with length+1, so null (0) and an empty array
            // (1) hash differently; for example, {1} gives (2*257)^1 = 515.
            result = (result * 257) ^ arr[idx];
        }
        return result;
    }

    public static boolean areEqual(byte[] x, byte[] y) {
        if (x == y) {
            return true;
        }

        if (x == null || y == null) {
            return false;
        }

        if (x.length != y.length) {
            return false;
        }

        for (int idx = 0; idx != x.length; idx++) {
            if (x[idx] != y[idx]) {
                return false;
            }
        }

        return true;
    }
}
