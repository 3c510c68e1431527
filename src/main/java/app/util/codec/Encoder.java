/*
 * Contract for writing an encoded form of in[inOff, inOff+inLen) to a stream and returning an int.
 */
package app.util.codec;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder {
    public int encode(byte[] in, int inOff, int inLen, OutputStream out) throws IOException;
}
