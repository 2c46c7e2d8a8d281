package app.engine;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers for big-endian game data. Both throw EOFException rather than return a short
 * result.
 */
public final class GameData {

    /** Reads a big-endian 16-bit value (0..65535); throws at the end of the stream. */
    public static final int readShort(InputStream in) throws IOException {
        int hi = in.read();
        int lo = in.read();
        // read() gives 0..255 or -1 at the end, so the OR is negative exactly when either byte is
        // missing.
        if ((hi | lo) < 0) {
            throw new EOFException();
        }
        return hi << 8 | lo;
    }

    /** Reads exactly len bytes into buf from off, looping over short reads; returns len. */
    public static final int readBytes(InputStream in, byte[] buf, int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            int n = in.read(buf, off + count, len - count);
            if (n < 0) {
                throw new EOFException();
            }
            count += n;
        }
        return count;
    }
}
