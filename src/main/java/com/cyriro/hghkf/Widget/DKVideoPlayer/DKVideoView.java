/*
 * Wraps the library video view so the last URL passed to either setUrl overload is kept in playUrl
 * before the base class receives it. Video size changes go to the base handling first and then to
 * an optional OnVideoSizeChangedListener. The render view is exposed for outside use, and the
 * network-warning check is turned off.
 */
package com.cyriro.hghkf.Widget.DKVideoPlayer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.render.IRenderView;

public class DKVideoView extends VideoView {

    /**
     * Written by both setUrl overloads before they delegate. It stays null until a URL is set, and
     * because it is public, outside code can also overwrite it.
     */
    public String playUrl;

    public DKVideoView(@NonNull Context context) {
        super(context);
    }

    public DKVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DKVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSize(int w, int h);
    }

    public OnVideoSizeChangedListener listener;

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        this.listener = listener;
    }

    public IRenderView getRenderView() {
        return mRenderView;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        // The base handling runs before the listener is called, so the listener sees the view
        // after the base class has taken the new size.
        super.onVideoSizeChanged(videoWidth, videoHeight);
        if (listener != null) {
            listener.onVideoSize(videoWidth, videoHeight);
        }
    }

    @Override
    public void setUrl(String url) {
        playUrl = url;
        super.setUrl(url);
    }

    @Override
    public void setUrl(String url, Map<String, String> headers) {
        playUrl = url;
        super.setUrl(url, headers);
    }

    @Override
    public boolean isLocalDataSource() {
        return super.isLocalDataSource();
    }

    @Override
    public boolean showNetWarning() {
        // Returning false tells the base player that no network warning is needed, so playback is
        // not held back by that prompt.
        return false;
    }
}
