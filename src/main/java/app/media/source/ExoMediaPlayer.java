/*
 * Wraps a media3 ExoPlayer behind the AbstractPlayer contract and turns its callbacks into
 * mPlayerEventListener calls. The constructor reads decoder preferences. setDataSource keeps the
 * URL and headers and builds a media source through MediaSourceProvider, and initPlayer builds the
 * player from lazily created factories. prepareAsync then loads, and the preparing flag makes
 * onPlaybackStateChanged report the first READY as onPrepared. On failure, onPlayerError may
 * rebuild the player once for a parsing error and once for a decoder error, carrying surface,
 * speed, volume and repeat mode across via restoreState. initPlayer and setDataSource must run
 * before prepareAsync, which otherwise does nothing.
 */
package app.media.source;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelector;

import app.prefs.XmlPreferences;
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import xyz.doikki.videoplayer.player.AbstractPlayer;

/**
 * 基于 ExoPlayer 的播放器实现
 */
public class ExoMediaPlayer extends AbstractPlayer implements Player.Listener {
    /**
     * Application context taken in the constructor; used for preferences, renderer factories, the
     * track selector and every ExoPlayer builder.
     */
    public Context appContext;

    /**
     * Current ExoPlayer; null before initPlayer and after release, and replaced by a new instance
     * when onPlayerError recovers, so the methods below guard each use with a null check.
     */
    public ExoPlayer player;
    /**
     * Shared provider from MediaSourceProvider.getInstance; it supplies the media source factory
     * for built players and, through createMediaSource2, the media source for each URL.
     */
    public MediaSourceProvider     mediaSourceProvider;
    /**
     * Built by setDataSource and rebuilt by both recovery paths in onPlayerError; prepareAsync
     * does nothing while it is null.
     */
    public MediaSource             mediaSource;
    /**
     * Speed requested through setSpeed, held outside the player so prepareAsync and restoreState
     * can reapply it; release clears it, so getSpeed falls back to 1.
     */
    public PlaybackParameters      playbackParameters;
    /**
     * True from each prepare call until the first STATE_READY; while set, onPlaybackStateChanged
     * reports only onPrepared and suppresses buffering info.
     */
    public boolean preparing;

    // 播放器配置
    public RenderersFactory renderersFactory;
    /**
     * Like the renderers factory and load control, created in initPlayer only when null, so a
     * value survives release and is reused by the next initPlayer.
     */
    public TrackSelector trackSelector;
    public LoadControl loadControl;

    // 解码设置
    public String decoderMode   = "auto";
    /**
     * Read from the autoSwitchDecoder preference; together with decoderMode being auto it gates
     * the decoder switch in onPlayerError.
     */
    public boolean autoSwitchDecoder = true;
    /**
     * Set once a decoder switch has been attempted, so at most one switch happens per initPlayer,
     * which resets it.
     */
    public boolean decoderSwitched   = false;

    // 当前使用的解码类型
    public String decoderType = "software";

    // 当前播放的URL
    public String url;
    /**
     * Headers given to setDataSource, kept with url so onPlayerError can build a fresh media
     * source.
     */
    public Map headers;

    /**
     * Limits the source-error rebuild in onPlayerError to one per initPlayer.
     */
    public boolean errorRetried = false;

    // 当前视频输出 Surface
    private Surface videoSurface;

    /**
     * Preferences are read here, so decoderMode and autoSwitchDecoder hold the stored settings
     * before initPlayer resolves a decoder type.
     */
    public ExoMediaPlayer(Context context) {
        appContext = context.getApplicationContext();
        mediaSourceProvider = MediaSourceProvider.getInstance(context);
        loadSettings();
    }

    // 获取备选解码模式
    public final String getAlternateDecoderMode() {
        // Derived from the decoder type in use, not from decoderMode; for example after an
        // auto-mode initPlayer decoderType is hardware, so this returns software.
        return "software".equals(decoderType) ? "hardware" : "software";
    }

    /**
     * Re-applies what a freshly built player does not inherit: the last surface, the stored speed,
     * and the volume and repeat mode read from the released player. Requires player to be
     * non-null.
     */
    private void restoreState(float volume, int repeatMode) {
        player.setVideoSurface(videoSurface);
        if (playbackParameters != null) {
            player.setPlaybackParameters(playbackParameters);
        }
        player.setVolume(volume);
        player.setRepeatMode(repeatMode);
    }

    /**
     * 判断是否是解码器相关错误
     */
    public final boolean isDecoderError(PlaybackException error) {
        // Any one of three checks suffices: the error code against the decoder-related media3
        // codes, the lowercased message, and the simple class name of the cause.
        if (error instanceof PlaybackException) {
            PlaybackException playbackException = error;
            int errorCode = playbackException.errorCode;

            // 检查特定错误码
            if (errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                    errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ||
                    errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                    errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ||
                    errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
                return true;
            }
        }

        // 检查错误消息
        String errorMessage = error.getMessage();
        if (errorMessage != null) {
            errorMessage = errorMessage.toLowerCase();
            // Substring match on the lowercased message; for example "MediaCodec init failed"
            // contains "codec" and returns true, and any message containing "unsupported" also
            // counts.
            if (errorMessage.contains("decoder") ||
                    errorMessage.contains("codec") ||
                    errorMessage.contains("mediacodec") ||
                    errorMessage.contains("exceeds_capabilities") ||
                    errorMessage.contains("unsupported")) {
                return true;
            }
        }

        // 检查异常类型
        Throwable cause = error.getCause();
        if (cause != null) {
            String causeClass = cause.getClass().getSimpleName().toLowerCase();
            if (causeClass.contains("decoder") ||
                    causeClass.contains("codec")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是否是源头错误
     */
    public final boolean isSourceError(PlaybackException error) {
        // 检查错误码
        int errorCode = error.errorCode;

        // 不支持的容器或清单格式
        if (errorCode == 3003 ||
                errorCode == 3004) {
            return true;
        }

        // 检查异常原因
        Throwable cause = error.getCause();
        // Only the direct cause is inspected, first by its simple class name and then by its
        // message; the error's own message is not checked here.
        if (cause != null) {
            // 使用类名检查
            String causeClass = cause.getClass().getSimpleName();
            if (causeClass.contains("UnrecognizedInputFormatException") ||
                    causeClass.contains("ParserException")) {
                return true;
            }

            // 检查错误消息
            String msg = cause.getMessage();
            if (msg != null && (msg.contains("None of the available extractors") ||
                    msg.contains("UnrecognizedInputFormat") ||
                    msg.contains("Input does not start with"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载设置
     */
    public final void loadSettings() {
        try {
            // If opening or reading the setting preferences throws, fields not yet read keep their
            // defaults, auto mode with switching on.
            SharedPreferences prefs = XmlPreferences.open(appContext, "setting");

            decoderMode = prefs.getString("exoDecoderMode", "auto");
            autoSwitchDecoder = prefs.getBoolean("autoSwitchDecoder", true);
        } catch (Exception e) {
            // 保留默认设置
        }
    }

    /**
     * 使用 NextRenderersFactory
     */
    public final RenderersFactory createNextRenderersFactory(int extensionMode) {
        // Builds the NextLib factory through reflection with decoder fallback on and the given
        // extension mode; any exception from lookup, construction, invocation or the cast returns
        // null, and createRenderersFactory then falls back to DefaultRenderersFactory.
        try {
            Class<?> factoryClass = NextRenderersFactory.class;

            // 获取构造函数
            Constructor<?> constructor = factoryClass.getConstructor(Context.class);
            Object factory = constructor.newInstance(appContext);

            // 设置解码器回退
            Method setDecoderFallback = factoryClass.getMethod("setEnableDecoderFallback", boolean.class);
            setDecoderFallback.invoke(factory, true);

            // 设置扩展渲染器模式
            Method setExtensionMode = factoryClass.getMethod("setExtensionRendererMode", int.class);
            setExtensionMode.invoke(factory, extensionMode);

            return (RenderersFactory) factory;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getBufferedPercentage() {
        // Without a player these getters report 0 rather than throwing.
        return player == null ? 0 : player.getBufferedPercentage();
    }

    @Override
    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    @Override
    public float getSpeed() {
        // Reports the last requested speed, or 1 when none is set, without asking the player.
        return playbackParameters != null ? playbackParameters.speed : 1f;
    }

    @Override
    public long getTcpSpeed() {
        // Network speed is not tracked for this backend; always 0.
        return 0;
    }

    /**
     * 初始化播放器
     */
    @Override
    public void initPlayer() {
        // Flags reset so each new player gets one source retry and one decoder switch.
        decoderSwitched = false;
        errorRetried = false;

        // 根据模式确定解码类型
        String actualDecoderMode = resolveDecoderMode();

        // 创建渲染器工厂
        if (renderersFactory == null) {
            // Only built when null, so after a decoder switch in onPlayerError the switched
            // factory, and the decoderType it set, carry into later initPlayer calls.
            renderersFactory = createRenderersFactory(actualDecoderMode);
        }

        // 创建轨道选择器
        if (trackSelector == null) {
            trackSelector = createTrackSelector();
        }

        // 创建加载控制器
        if (loadControl == null) {
            loadControl = createLoadControl();
        }

        // 构建播放器
        player = new ExoPlayer.Builder(appContext)
                .setRenderersFactory(renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceProvider.createMediaSourceFactory())
                .build();

        // setOptions turns on playWhenReady, so playback starts as soon as prepareAsync reaches
        // READY; the listener then routes state changes and errors back into this class.
        setOptions();
        player.addListener(this);
    }

    /**
     * 是否正在播放
     */
    @Override
    public boolean isPlaying() {
        if (player == null) {
            return false;
        }

        // BUFFERING and READY count as playing only while playWhenReady is set, so a paused player
        // that is buffering reports false; IDLE and ENDED always give false.
        int state = player.getPlaybackState();
        switch (state) {
            case Player.STATE_BUFFERING:
            case Player.STATE_READY:
                return player.getPlayWhenReady();
            default:
                return false;
        }
    }

    /**
     * 解析解码模式
     */
    public final String resolveDecoderMode() {
        // Any value other than software, including auto and unknown strings, resolves to hardware.
        switch (decoderMode) {
            case "hardware":
                return "hardware";
            case "software":
                return "software";
            default:
                return "hardware";
        }
    }

    /**
     * 创建渲染器工厂
     */
    public final RenderersFactory createRenderersFactory(String deType) {
        int extensionRendererMode;

        // Sets decoderType as a side effect for getAlternateDecoderMode. Hardware uses
        // EXTENSION_RENDERER_MODE_ON, which ranks extension renderers after the platform ones;
        // software uses PREFER, which ranks them first.
        if ("hardware".equals(deType)) {
            decoderType = "hardware";
            extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
        } else {
            decoderType = "software";
            extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
        }

        RenderersFactory factory = createNextRenderersFactory(extensionRendererMode);
        if (factory != null) {
            return factory;
        }

        // Fallback when the NextLib factory could not be built, with the same decoder fallback and
        // extension mode.
        DefaultRenderersFactory defaultFactory = new DefaultRenderersFactory(appContext)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(extensionRendererMode);

        return defaultFactory;
    }

    /**
     * 创建加载控制器
     */
    public final LoadControl createLoadControl() {
        // Minimum and maximum buffer are both 50 s, so loading keeps about 50 s ahead; playback
        // starts once 1.5 s is buffered and resumes after a rebuffer at 3 s. A byte target of -1
        // leaves the size limit to the library's per-track default, time thresholds take priority
        // over size, and 30 s behind the position is kept from a keyframe.
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        50_000,
                        50_000,
                        1_500,
                        3_000
                )
                .setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(30_000, true)
                .build();
    }

    /**
     * 创建轨道选择器
     */
    public final TrackSelector createTrackSelector() {
        DefaultTrackSelector selector = new DefaultTrackSelector(appContext);

        // Keeps adaptive selection instead of pinning the highest bitrate, and allows adaptation
        // between different video or audio MIME types.
        selector.setParameters(selector.buildUponParameters()
                .setForceHighestSupportedBitrate(false)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .build());

        return selector;
    }

    /**
     * The listener overrides that only call the default implementation have no effect; only
     * onPlaybackStateChanged, onPlayerError and onVideoSizeChanged act on events.
     */
    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onCues(List cues) {
        Player.Listener.super.onCues(cues);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Returning here leaves preparing untouched, so it stays set until a READY arrives while a
        // listener is present.
        if (mPlayerEventListener == null) {
            return;
        }

        // During preparation only the first READY is reported, as onPrepared followed by
        // render-start info; buffering while preparing is not reported.
        if (preparing) {
            if (playbackState == Player.STATE_READY) {
                mPlayerEventListener.onPrepared();
                // 开始渲染
                mPlayerEventListener.onInfo(3, 0);
                preparing = false;
            }
            return;
        }

        // After preparation, BUFFERING and READY become buffering start and end info carrying the
        // buffered percentage, and IDLE is ignored.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                // 开始缓冲
                mPlayerEventListener.onInfo(701, getBufferedPercentage());
                break;

            case Player.STATE_READY:
                // 缓冲结束
                mPlayerEventListener.onInfo(702, getBufferedPercentage());
                break;

            case Player.STATE_ENDED:
                mPlayerEventListener.onCompletion();
                break;
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onPlayerError(PlaybackException error) {

        // 检查是否需要重试源头错误
        if (isSourceError(error) && !errorRetried && url != null) {
            errorRetried = true;

            try {
                // Defaults used when there is no player to read volume and repeat mode from.
                float volume = 1f;
                int repeatMode = Player.REPEAT_MODE_OFF;
                if (player != null) {
                    volume = player.getVolume();
                    repeatMode = player.getRepeatMode();
                    // The listener is removed before release so the released player sends no
                    // further callbacks to this object.
                    player.removeListener(this);
                    player.release();
                    player = null;
                }

                // No media source factory is set on this builder; the media source is handed to
                // the player directly below.
                player = new ExoPlayer.Builder(appContext)
                        .setRenderersFactory(renderersFactory)
                        .setTrackSelector(trackSelector)
                        .setLoadControl(loadControl)
                        .build();

                setOptions();
                restoreState(volume, repeatMode);
                player.addListener(this);

                mediaSource = mediaSourceProvider.createMediaSource2(url, headers);
                // A null media source, or any exception during the rebuild, falls through to the
                // decoder check with the player already replaced.
                if (mediaSource != null) {
                    preparing = true;
                    player.setMediaSource(mediaSource);
                    player.prepare();
                    return;
                }
            } catch (Exception e) {
                // 重试失败，继续后续处理
            }
        }

        // 是否为解码相关错误
        boolean isDecoderError = isDecoderError(error);

        // 检查是否需要自动切换解码器
        if (autoSwitchDecoder && "auto".equals(decoderMode) &&
                !decoderSwitched && url != null && isDecoderError) {

            // Reached only with switching enabled, mode auto, a known URL, a decoder error and no
            // earlier switch since initPlayer; an error already handled as a source error can
            // still qualify if it also matches.
            decoderSwitched = true;

            // Example: if the failing player used hardware, alternate is software and the new
            // factory prefers extension renderers.
            String alternate = getAlternateDecoderMode();

            try {
                float volume = 1f;
                int repeatMode = Player.REPEAT_MODE_OFF;
                if (player != null) {
                    volume = player.getVolume();
                    repeatMode = player.getRepeatMode();
                    player.removeListener(this);
                    player.release();
                    player = null;
                }

                renderersFactory = createRenderersFactory(alternate);
                // The track selector is rebuilt with the new factory, while the load control is
                // reused.
                trackSelector = createTrackSelector();

                player = new ExoPlayer.Builder(appContext)
                        .setRenderersFactory(renderersFactory)
                        .setTrackSelector(trackSelector)
                        .setLoadControl(loadControl)
                        .setMediaSourceFactory(mediaSourceProvider.createMediaSourceFactory())
                        .build();

                setOptions();
                restoreState(volume, repeatMode);
                player.addListener(this);

                mediaSource = mediaSourceProvider.createMediaSource2(url, headers);
                // preparing is set again so the rebuilt player's first READY reaches the listener
                // as onPrepared.
                preparing = true;
                player.setMediaSource(mediaSource);
                player.prepare();
                return;
            } catch (Exception e) {
                // 切换失败，按错误处理
            }
        }

        // Reached when neither recovery applied or both failed; the listener receives onError
        // without the PlaybackException.
        if (mPlayerEventListener != null) {
            mPlayerEventListener.onError();
        }
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (mPlayerEventListener != null) {
            // Size is passed on every change, while rotation info is sent only for a positive
            // unapplied rotation, such as 90 for a clip the renderer did not rotate itself.
            mPlayerEventListener.onVideoSizeChanged(videoSize.width, videoSize.height);

            int rotation = videoSize.unappliedRotationDegrees;
            if (rotation > 0) {
                // 视频旋转角度变化
                mPlayerEventListener.onInfo(10001, rotation);
            }
        }
    }

    @Override
    public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }

    @Override
    public void pause() {
        if (player == null) {
            return;
        }

        // Pausing only clears playWhenReady; the player keeps its state and buffer.
        player.setPlayWhenReady(false);
    }

    @Override
    public void prepareAsync() {
        if (player == null) {
            return;
        }

        // Returns quietly without a player or a media source, so initPlayer and setDataSource must
        // both come first.
        if (mediaSource == null) {
            return;
        }

        // Reapplies a speed that was set before this player existed.
        if (playbackParameters != null) {
            player.setPlaybackParameters(playbackParameters);
        }

        preparing = true;
        player.setMediaSource(mediaSource);
        player.prepare();
    }

    @Override
    public void release() {
        // Nulling the player turns the getters and controls into no-ops. The factories and track
        // selector are kept for the next initPlayer, while url and headers are cleared, so neither
        // recovery path runs until setDataSource is called again.
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
        }

        preparing = false;
        playbackParameters = null;
        url = null;
        headers = null;
    }

    @Override
    public void reset() {
        // Only acts with a player: it stops, drops media items and detaches the surface but keeps
        // the instance; clearing preparing means only a later prepareAsync re-arms onPrepared.
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.setVideoSurface(null);
            videoSurface = null;
            preparing = false;
        }
    }

    @Override
    public void seekTo(long time) {
        if (player == null) {
            return;
        }

        player.seekTo(time);
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) {
        // url and headers are kept for the rebuild paths in onPlayerError; the media source is
        // built now, even before any player exists.
        this.url = path;
        this.headers = headers;
        MediaSource mediaSource = mediaSourceProvider.createMediaSource2(path, headers);
        this.mediaSource = mediaSource;
    }

    @Override
    public void setDataSource(AssetFileDescriptor fd) {
        // Not implemented
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // A null holder detaches the video output.
        if (holder == null) {
            setSurface(null);
        } else {
            setSurface(holder.getSurface());
        }
    }

    @Override
    public void setLooping(boolean isLooping) {
        if (player != null) {
            // REPEAT_MODE_ALL loops the whole playlist, which here is the single media source.
            player.setRepeatMode(isLooping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        }
    }

    @Override
    public void setOptions() {
        // Called on each newly built player, so playback starts on its own once prepared; requires
        // player to be set.
        player.setPlayWhenReady(true);
    }

    @Override
    public void setSpeed(float speed) {
        // Stored first so a speed set before initPlayer, or before a rebuild, is still applied
        // later.
        playbackParameters = new PlaybackParameters(speed);
        if (player != null) {
            player.setPlaybackParameters(playbackParameters);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // Kept even without a player so restoreState can attach it to a rebuilt player; initPlayer
        // itself does not attach it.
        videoSurface = surface;
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    @Override
    public void setVolume(float v1, float v2) {
        if (player != null) {
            // Left and right are averaged into one volume, for example 1.0 and 0.5 give 0.75.
            player.setVolume((v1 + v2) / 2);
        }
    }

    @Override
    public void start() {
        if (player == null) {
            return;
        }

        // Resumes by setting playWhenReady; it has no effect before initPlayer.
        player.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        if (player == null) {
            return;
        }

        // Stops loading and playback but keeps the player instance, so prepareAsync can prepare it
        // again.
        player.stop();
    }

}
