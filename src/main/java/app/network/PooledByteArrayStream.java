/*
 * A ByteArrayOutputStream whose buffer comes from a Volley ByteArrayPool, and goes back to it,
 * instead of being allocated fresh. Both write overrides ensure capacity before the base write
 * runs, so growth always goes through the pool.
 */
package app.network;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Variation of {@link java.io.ByteArrayOutputStream} that uses a pooled byte[] buffer.
 */
public class PooledByteArrayStream extends ByteArrayOutputStream {

    private final ByteArrayPool pool;

    public PooledByteArrayStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // The first buffer is at least 256 bytes, even when a smaller size is asked for.
        buf = pool.getBuf(Math.max(size, 256));
    }

    /**
     * Asks the pool for twice the size needed. For example, with count 200 and a 100-byte write
     * into a 256-byte buffer, 300 exceeds 256, so at least 600 bytes are requested, the 200 bytes
     * are copied over and the old buffer goes back to the pool.
     */
    private void ensureCapacity(int minCap) {
        // Check if we need to grow the array.
        if (count + minCap <= buf.length)
            return;
        // Pull a new array
        byte[] newbuf = pool.getBuf((count + minCap) * 2);
        System.arraycopy(buf, 0, newbuf, 0, count);
        pool.returnBuf(buf);
        buf = newbuf;
    }

    @Override
    public void close() throws IOException {
        // The buffer goes back to the pool and is cleared here, so the stream must not be written
        // to after close.
        pool.returnBuf(buf);
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        pool.returnBuf(buf);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }
}
