// Stand-in for media3-datasource-rtmp (not served; it wraps the native librtmp): an rtmp:// source
// fails to open, so the player reports a playback error.
package androidx.media3.datasource.rtmp;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.PlaceholderDataSource;

public final class RtmpDataSource {

    private RtmpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        @Override
        public DataSource createDataSource() {
            return PlaceholderDataSource.INSTANCE;
        }
    }
}
