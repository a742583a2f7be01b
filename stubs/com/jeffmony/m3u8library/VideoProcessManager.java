// Stand-in for the m3u8library VideoProcessManager (com.jeffmony.m3u8library, a native M3U8-to-MP4 muxer
// that no registry serves): it converts nothing and reports the failure, so the caller keeps the segments.
package com.jeffmony.m3u8library;

import com.jeffmony.m3u8library.listener.IVideoTransformListener;

public class VideoProcessManager {

    private static final VideoProcessManager INSTANCE = new VideoProcessManager();

    public static VideoProcessManager getInstance() {
        return INSTANCE;
    }

    public void transformM3U8ToMp4(String inputPath, String outputPath, IVideoTransformListener listener) {
        if (listener != null) {
            listener.onTransformFailed(new UnsupportedOperationException("no M3U8 muxer in this build: " + inputPath));
        }
    }
}
