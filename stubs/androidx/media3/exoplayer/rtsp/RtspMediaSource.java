// Stand-in for media3-exoplayer-rtsp (not served): an rtsp:// source fails to open, so the player
// reports a playback error.
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.PlaceholderDataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

public final class RtspMediaSource {

    private RtspMediaSource() {
    }

    public static final class Factory {
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource.Factory(PlaceholderDataSource.FACTORY)
                    .createMediaSource(mediaItem);
        }
    }
}
