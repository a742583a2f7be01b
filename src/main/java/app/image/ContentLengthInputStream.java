/*
 * Wraps a stream so that available() reports a fixed length given at construction, while each
 * read, skip, mark, reset and close call goes straight to the wrapped stream.
 */
package app.image;

import java.io.IOException;
import java.io.InputStream;

public class ContentLengthInputStream extends InputStream {
    public final int length;
    public final InputStream stream;

    public ContentLengthInputStream(InputStream stream, int length) {
        this.stream = stream;
        this.length = length;
    }

    /**
     * Returns the constructor's length on every call, even after bytes have been read, so it is
     * not a count of the bytes remaining.
     */
    @Override
    public int available() {
        return this.length;
    }

    @Override
    public void close() throws IOException {
        this.stream.close();
    }

    @Override
    public void mark(int readlimit) {
        this.stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return this.stream.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.stream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return this.stream.read(buffer, offset, count);
    }

    @Override
    public int read() throws IOException {
        return this.stream.read();
    }

    @Override
    public void reset() throws IOException {
        this.stream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return this.stream.skip(byteCount);
    }
}
