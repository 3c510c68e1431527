/*
 * Encodes a byte array, whole or a slice, by writing it through the shared static ENCODER into an
 * in-memory stream and returning the collected bytes.
 */
package app.util.codec;

import java.io.ByteArrayOutputStream;

public class Hex {

    private static final Encoder ENCODER = new AdsCategoryNestedHolder();

    public static byte[] encode(byte[] data) {
        // A null array throws NullPointerException here, before the encoder is reached.
        return encode(data, 0, data.length);
    }

    public static byte[] encode(byte[] data, int off, int length) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            ENCODER.encode(data, off, length, bOut);
        } catch (Exception e) {
            throw new CodecException("exception encoding Hex string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }
}
