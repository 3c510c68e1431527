/*
 * Builds a USSD dial string from a code followed by a one-digit check value computed from that
 * code's characters.
 */
package net.melsafen.jhub.util;

import android.net.Uri;

public class UssdCodeUtil {
    // sum of the digit characters, modulo 7
    private static long checksum(Long operators) {
        // Adds character codes rather than digit values: for 12, '1' (49) plus '2' (50) is 99, and
        // 99 % 7 gives 1.
        long sum = 0;
        char[] chars = String.valueOf(operators).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            sum += (long) chars[i];
        }
        return sum % 7;
    }

    public static String buildUssdCode(long cppCode) {
        // The check digit follows the code with no separator, so 12 ends as "121", and "#" is
        // URI-encoded as "%23".
        return "*724*MERCHANT_CODE*" + cppCode + checksum(cppCode) + Uri.encode("#");
    }
}
