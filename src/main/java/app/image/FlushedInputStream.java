package app.image;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream {
    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long j) throws IOException {
        long j4;
        long skip;
        for (j4 = 0L; j4 < j; j4 += skip) {
            skip = this.in.skip(j - j4);
            if (skip == 0L) {
                // 底层流跳不过去时读一个字节，已到末尾则结束
                if (read() < 0) {
                    return j4;
                }
                // The byte consumed by read counts as one skipped byte.
                skip = 1L;
            }
        }
        return j4;
    }
}
