// Stand-in for the m3u8library listener (com.jeffmony.m3u8library, a native muxer that no registry serves):
// only the callbacks that app.ads.FileUtils implements.
package com.jeffmony.m3u8library.listener;

public interface IVideoTransformListener {

    void onTransformProgress(float progress);

    void onTransformFinished();

    void onTransformFailed(Exception e);
}
