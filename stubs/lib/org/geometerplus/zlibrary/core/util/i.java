package org.geometerplus.zlibrary.core.util;

/**
 * Stand-in (stubs/lib) for the e-book text engine's reading progress, a fraction numerator /
 * denominator, under the obfuscated name its callers use.
 */
public final class i {
    public final long numerator;
    public final long denominator;

    public i(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }
}
