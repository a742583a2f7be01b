/*
 * Wraps a stream so that skip keeps going until the requested count is reached or the stream ends.
 */
package app.image;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream {
    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped;
        long skip;
        // If the wrapped skip returns 0, one byte is read and counted instead; for example,
        // skipping 10 on a stream with 3 bytes left returns 3.
        for (skipped = 0L; skipped < n; skipped += skip) {
            skip = this.in.skip(n - skipped);
            if (skip == 0L) {
                // 底层流跳不过去时读一个字节，已到末尾则结束
                if (read() < 0) {
                    return skipped;
                }
                skip = 1L;
            }
        }
        return skipped;
    }
}
