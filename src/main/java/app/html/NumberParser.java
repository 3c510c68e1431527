/*
 * Parses a possibly negative integer whose prefix picks the base: 0x, 0X or # for hex, a leading 0
 * for octal, and decimal otherwise.
 */
package app.html;

public class NumberParser {
    /**
     * Traces: "-0x1A" sets negative, skips "0x" and returns -26; "012" is octal and returns 10;
     * "0" returns 0 early; "0x" leaves no digits and throws NumberFormatException. defaultValue is
     * returned only for null input.
     */
    public static final int parseIntWithPrefix(CharSequence seq, int defaultValue) {
        if (seq == null) {
            return defaultValue;
        }
        int radix;
        String seqStr = seq.toString();
        int len = seqStr.length();
        int negative = 1;
        int index = 0;
        // Empty input, or a lone '-', is rejected with NumberFormatException.
        if (len == 0 || (len == 1 && '-' == seqStr.charAt(0))) {
            throw new NumberFormatException("Empty number: \"" + seqStr + "\"");
        }
        if ('-' == seqStr.charAt(0)) {
            negative = -1;
            index = 1;
        }
        if ('0' == seqStr.charAt(index)) {
            if (index == len - 1) {
                return 0;
            }
            index++;
            radix = 16;
            char radixChar = seqStr.charAt(index);
            if ('x' == radixChar || 'X' == radixChar) {
                radix = 16;
                index++;
            } else {
                radix = 8;
            }
        } else {
            radix = 10;
            if ('#' == seqStr.charAt(index)) {
                index++;
                radix = 16;
            }
        }
        return Integer.parseInt(seqStr.substring(index), radix) * negative;
    }
}
