/*
 * Draws a random BigInteger between min and max inclusive from a SecureRandom by rejection
 * sampling over max's bit length. Equal bounds return min, and min greater than max is rejected.
 */
package app.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class BigIntegers {

    private static final BigInteger ZERO = BigInteger.valueOf(0);

    public static BigInteger randomRange(final BigInteger min, final BigInteger max, final SecureRandom random) {
        int compare = min.compareTo(max);
        if (compare >= 0) {
            if (compare > 0) {
                throw new IllegalArgumentException("'min' may not be greater than 'max'");
            }
            return min;
        }

        // When min is large relative to max, it samples [0, max-min] and adds min, so fewer draws
        // fall outside the range. For example, min=1000 and max=1010 draw 4-bit values 0..15,
        // accept 0..10, and add 1000.
        if (min.bitLength() > (max.bitLength() / 2)) {
            return randomRange(ZERO, max.subtract(min), random).add(min);
        }

        for (int i = 0; i < 1000; ++i) {
            BigInteger x = new BigInteger(max.bitLength(), random);
            if (x.compareTo(min) >= 0 && x.compareTo(max) <= 0) {
                return x;
            }
        }

        // fall back to a faster (restricted) method
        return new BigInteger(max.subtract(min).bitLength() - 1, random).add(min);
    }
}
