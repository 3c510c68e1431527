package app.util.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The hex Encoder that Hex uses: two lower-case hex digits per byte.
 */
class AdsCategoryNestedHolder implements Encoder {

    private static final byte[] DIGITS = "0123456789abcdef".getBytes();

    @Override
    public int encode(byte[] in, int inOff, int inLen, OutputStream out) throws IOException {
        for (int i = inOff; i < inOff + inLen; i++) {
            out.write(DIGITS[(in[i] >> 4) & 0x0f]);
            out.write(DIGITS[in[i] & 0x0f]);
        }
        return inLen * 2;
    }
}
