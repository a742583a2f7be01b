/*
 * Builds Media3 media sources from URI strings and picks a data path by scheme. RTMP and RTSP get
 * dedicated sources, and local schemes are read directly. Everything else goes through one OkHttp
 * client inside an OkHttp data source factory, optionally behind a disk cache. For network URIs
 * each create call nulls httpFactory, rebuilds it through getDefaultDataSourceFactory or
 * createCacheDataSourceFactory, and only then lets applyHeaders write the caller's headers into
 * it, so that order must hold. detectMediaType guesses DASH, HLS or progressive from the URI text
 * to set the MIME type, and the lazily built singleton shares httpFactory and cache across all
 * calls.
 */
package app.media.source;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.datasource.rtmp.RtmpDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.github.ralmelia.net.OkHttp;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 特点：
 * 1. 支持多种格式自动识别
 * 2. 支持请求头传递
 * 3. 支持视频缓存（可选）
 */
/**
 * 全局单例的媒体源提供者
 */
public final class MediaSourceProvider {

    /**
     * Set by double-checked locking in getInstance; volatile lets threads that skip the lock see
     * the fully built provider.
     */
    public static volatile MediaSourceProvider INSTANCE;

    // 是否输出详细调试日志
    public static boolean debug;

    /**
     * Application context, so the singleton keeps no reference to the Activity or Service passed
     * in first.
     */
    public final Context appContext;
    public final String userAgent;
    /**
     * Rebuilt by each network create call. The wrapping factories keep this same instance, so
     * headers that applyHeaders writes after wrapping still reach their requests.
     */
    public OkHttpDataSource.Factory httpFactory;
    /**
     * Built on the first cached request and reused after that, because SimpleCache allows only one
     * instance per directory.
     */
    public Cache cache;
    public OkHttpClient httpClient;

    /**
     * Derives the client from OkHttp.client() with 15 s connect, 30 s read and 15 s write
     * timeouts, follows redirects, and adds the Accept interceptor.
     */
    public MediaSourceProvider(Context context) {
        this.appContext = context.getApplicationContext();
        this.userAgent = "Lavf/57.83.100";

        // 创建 OkHttpClient
        this.httpClient = OkHttp.client().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .addInterceptor(createAcceptInterceptor())
                .build();
    }

    /**
     * 获取单例实例
     */
    public static MediaSourceProvider getInstance(Context context) {
        // Fast path without locking; once the instance exists, later context arguments are
        // ignored.
        if (INSTANCE == null) {
            synchronized (MediaSourceProvider.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MediaSourceProvider(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 根据 URI 构建 MediaSource，支持多种格式自动识别和请求头传递（不使用缓存）
     */
    public MediaSource createMediaSource2(String uri, Map<String, String> headers) {
        return createMediaSourceWithOptions(uri, headers, false);
    }

    /**
     * 根据URI构建MediaSource，支持自定义HTTP请求头
     */
    public MediaSource createMediaSourceWithOptions(String uri, Map<String, String> headers, boolean useCache) {
        if (debug) {
            android.util.Log.d("MediaSourceProvider", "getMediaSource - URI: " + uri);
            android.util.Log.d("MediaSourceProvider", "getMediaSource - Headers: " + (headers != null ? headers.toString() : "null"));
        }
        // Null or empty URI returns null, so callers must check the result.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        Uri mediaUri = Uri.parse(uri);
        // A URI without a scheme, such as "/sdcard/a.mp4", gives null here; the constant-first
        // equals checks then fall through to the network branch.
        String scheme = mediaUri.getScheme();

        // RTMP 使用专门的数据源
        if ("rtmp".equals(scheme)) {
            // RTMP bypasses headers, caching and MIME detection entirely.
            return new ProgressiveMediaSource.Factory(new RtmpDataSource.Factory())
                    .createMediaSource(androidx.media3.common.MediaItem.fromUri(mediaUri));
        }
        // RTSP 使用专门的媒体源
        else if ("rtsp".equals(scheme)) {
            return new RtspMediaSource.Factory()
                    .createMediaSource(androidx.media3.common.MediaItem.fromUri(mediaUri));
        }

        // 根据是否需要缓存选择数据源
        DataSource.Factory dataSourceFactory;
        // Local content never touches httpFactory, and the caller's headers go unused.
        if ("file".equals(scheme) || "content".equals(scheme) || "asset".equals(scheme)) {
            // 本地文件直接使用DefaultDataSourceFactory，不需要HTTP
            dataSourceFactory = new DefaultDataSource.Factory(appContext);
            if (debug) {
                android.util.Log.d("MediaSourceProvider", "检测到本地文件: " + scheme);
            }
        } else {
            // 网络资源使用HTTP数据源
            httpFactory = null;
            // Because httpFactory was nulled just before, either branch builds a fresh
            // OkHttpDataSource.Factory; with caching, it sits upstream of the CacheDataSource.
            dataSourceFactory = useCache ? createCacheDataSourceFactory() : getDefaultDataSourceFactory();

            // 应用自定义请求头
            if (httpFactory != null) {
                // httpFactory was created by the factory call just above, so it is non-null
                // here. applyHeaders mutates that instance, which only this source uses.
                applyHeaders(headers);
            }
        }

        // 使用智能检测的 MIME 类型构建 MediaItem
        int mediaType = detectMediaType(uri);
        // Codes 1 and 2 set the MPD or M3U8 type so DefaultMediaSourceFactory picks DASH or HLS; 3
        // and 4 leave it unset so the factory infers from the URI.
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(mediaUri);

        switch (mediaType) {
            case 1:
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
                android.util.Log.d("MediaSourceProvider", "推断为 DASH 格式: " + uri);
                break;
            case 2:
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
                android.util.Log.d("MediaSourceProvider", "推断为 HLS 格式: " + uri);
                break;
            case 3:
                // TS/MP4等文件使用渐进式下载
                android.util.Log.d("MediaSourceProvider", "推断为 Progressive 格式: " + uri);
                break;
            default:
                android.util.Log.d("MediaSourceProvider", "未明确推断格式，自动检测: " + uri);
        }

        // The extractor settings below, including the 1128000-byte TS timestamp search, apply to
        // progressive sources only; DASH and HLS use their own chunk extractors.
        MediaItem mediaItem = mediaItemBuilder.build();

        // 创建 DefaultExtractorsFactory 并配置 TS 流选项
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorFlags(64)
                .setTsExtractorTimestampSearchBytes(1128000) // 1128 KB
                .setConstantBitrateSeekingEnabled(true)
                .setConstantBitrateSeekingAlwaysEnabled(true);

        // 使用 DefaultMediaSourceFactory 构建 MediaSource
        return new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
                .createMediaSource(mediaItem);
    }

    /**
     * 创建支持多种格式的 MediaSourceFactory
     * Media3 的 DefaultMediaSourceFactory 会自动支持多种格式
     */
    public MediaSource.Factory createMediaSourceFactory() {
        // TS 提取器配置
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorFlags(64)
                .setTsExtractorTimestampSearchBytes(1128000) // 1128 KB
                .setConstantBitrateSeekingEnabled(true)
                .setConstantBitrateSeekingAlwaysEnabled(true);

        // 创建支持多种格式的工厂
        return new DefaultMediaSourceFactory(appContext, extractorsFactory)
                .setDataSourceFactory(getDefaultDataSourceFactory());
    }

    /**
     * 强制使用 HLS 解析（用于 M3U8 地址）
     */
    public MediaSource createHlsMediaSource(String uri, Map<String, String> headers) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        android.util.Log.d("MediaSourceProvider", "强制使用 HLS 解析: " + uri);

        Uri mediaUri = Uri.parse(uri);

        // 使用普通数据源（不使用缓存）
        httpFactory = null;
        // Nulling httpFactory first makes this source's headers replace, not add to, the previous
        // call's; this path never uses the cache.
        DataSource.Factory dataSourceFactory = getDefaultDataSourceFactory();

        // 应用自定义请求头
        if (httpFactory != null) {
            applyHeaders(headers);
        }

        // 直接使用 HLS，不进行格式推断
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(mediaUri)
                .build();

        // Parses the URI as an HLS playlist whatever its extension; chunkless preparation reads
        // formats from the playlist without first loading segments.
        return new HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(mediaItem);
    }

    /**
     * 检测媒体类型
     * @return 1 = DASH, 2 = HLS/M3U8, 3 = Progressive (MP4/TS等), 4 = 未知
     */
    public final int detectMediaType(String uri) {
        String uriLower = uri.toLowerCase();
        // 提取文件路径部分（去除查询参数）
        int queryStart = uriLower.indexOf('?');
        String pathPart = queryStart > 0 ? uriLower.substring(0, queryStart) : uriLower;

        // DASH 格式检测
        if (pathPart.endsWith(".mpd") || uriLower.contains(".mpd?") || uriLower.contains(".mpd/")) {
            return 1;
        }

        // HLS 格式检测
        if (pathPart.endsWith(".m3u8") || pathPart.endsWith(".m3u") ||
                uriLower.contains(".m3u8?") || uriLower.contains(".m3u8/")) {
            // ".m3u" counts only at the end of the path here; the final check also accepts it at
            // the end of the whole string.
            return 2;
        }

        // Progressive 格式检测（MP4、TS、MKV等）
        if (pathPart.endsWith(".mp4") || pathPart.endsWith(".mkv") ||
                pathPart.endsWith(".avi") || pathPart.endsWith(".flv") ||
                pathPart.endsWith(".wmv") || pathPart.endsWith(".mov") ||
                pathPart.endsWith(".webm") || pathPart.endsWith(".ts") ||
                pathPart.endsWith(".3gp") || pathPart.endsWith(".rm") ||
                pathPart.endsWith(".rmvb") || pathPart.endsWith(".f4v") ||
                pathPart.endsWith(".mp3") || pathPart.endsWith(".aac") ||
                pathPart.endsWith(".wav") || pathPart.endsWith(".ogg") ||
                pathPart.endsWith(".flac")) {
            return 3;
        }

        // 通过参数推断 HLS
        if (uriLower.contains("do=m3u8") || uriLower.contains("type=m3u8") ||
                uriLower.contains("format=m3u8") || uriLower.contains("format=hls") ||
                uriLower.contains("ext=m3u8") || uriLower.contains("mime=m3u8")) {
            return 2;
        }

        // 通过参数推断 DASH
        if (uriLower.contains("do=dash") || uriLower.contains("type=dash") ||
                uriLower.contains("format=dash") || uriLower.contains("format=mpd") ||
                uriLower.contains("ext=mpd") || uriLower.contains("mime=mpd")) {
            return 1;
        }

        // 通过参数推断 Progressive
        if (uriLower.contains("ext=mp4") || uriLower.contains("ext=flv") ||
                uriLower.contains("ext=mkv") || uriLower.contains("ext=ts") ||
                uriLower.contains("format=mp4") || uriLower.contains("format=flv") ||
                uriLower.contains("mime=video")) {
            return 3;
        }

        // 根据常见路径模式推断
        if (uriLower.contains("/hls/") || uriLower.contains("/live/") ||
                uriLower.contains("playlist") || uriLower.contains("index.m3u") ||
                uriLower.contains("chunklist")) {
            // Weakest HLS guess, a plain substring anywhere in the URI, query included.
            return 2; // 可能是 HLS
        }

        // FLV 直播流检测
        if (uriLower.contains("/stream") && (uriLower.contains(".flv") || uriLower.contains("flv"))) {
            return 3; // FLV 使用 Progressive
        }

        // 含有 m3u8 关键字时按 HLS 处理
        if (uriLower.contains("m3u8") || uriLower.endsWith(".m3u")) {
            return 2; // HLS 格式
        }

        return 4; // 未知，让 Media3 自动检测
    }

    /**
     * 创建缓存
     */
    public final Cache createCache() {
        File cacheDir = new File(appContext.getExternalCacheDir(), "exo-video-cache");
        // When stored bytes pass 512 MiB, the least recently used spans are evicted.
        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(512 * 1024L * 1024L); // 512 MiB

        return new SimpleCache(cacheDir, evictor, new StandaloneDatabaseProvider(appContext));
    }

    /**
     * 将自定义请求头应用到 HTTP 数据源工厂
     */
    public final void applyHeaders(Map<String, String> headers) {
        // Needs httpFactory to be non-null, so callers build it first. The copy keeps the removals
        // below from touching the caller's map.
        Map<String, String> allHeaders = new HashMap<>();
        String userAgentFromHeaders = null;

        // Null or empty headers leave the map empty, clearing earlier default properties and
        // restoring the default User-Agent.
        if (headers != null && !headers.isEmpty()) {
            // E.g. {"Referer": "r", "user-agent": "UA1"} ends with properties {Referer=r} and
            // User-Agent UA1.
            allHeaders.putAll(headers);

            // 处理 User-Agent（支持大小写）
            userAgentFromHeaders = allHeaders.remove("User-Agent");
            // Only these two exact spellings are removed; other casings, or "user-agent" when
            // "User-Agent" is set, stay in the map as ordinary properties.
            if (TextUtils.isEmpty(userAgentFromHeaders)) {
                userAgentFromHeaders = allHeaders.remove("user-agent");
            }
        }

        // 应用所有请求头（不包括 User-Agent）
        httpFactory.setDefaultRequestProperties(allHeaders);

        // 单独设置 User-Agent（如果存在自定义值）
        if (!TextUtils.isEmpty(userAgentFromHeaders)) {
            httpFactory.setUserAgent(userAgentFromHeaders);
        } else {
            // 使用默认 User-Agent
            httpFactory.setUserAgent(userAgent);
        }
    }

    /**
     * 获取默认 HTTP 数据源工厂
     */
    public final DataSource.Factory getDefaultDataSourceFactory() {
        // DefaultDataSource.Factory still serves file, content and asset URIs, sending only
        // network URIs to the HTTP factory.
        DataSource.Factory httpFactory = getHttpDataSourceFactory();
        return new DefaultDataSource.Factory(appContext, httpFactory);
    }

    /**
     * 创建 OkHttp 数据源工厂
     */
    public final DataSource.Factory getHttpDataSourceFactory() {
        // Created lazily; each media source starts a new one, so headers do not leak between
        // sources, and this returns the latest.
        if (httpFactory == null) {
            // Built only when the field is null, with the default User-Agent, which applyHeaders
            // may then override.
            httpFactory = new OkHttpDataSource.Factory(httpClient)
                    .setUserAgent(userAgent);
        }
        return httpFactory;
    }

    /**
     * 创建缓存数据源工厂
     */
    public final DataSource.Factory createCacheDataSourceFactory() {
        if (cache == null) {
            cache = createCache();
        }

        // Reads try the cache first and fill it from upstream; FLAG_IGNORE_CACHE_ON_ERROR turns a
        // cache error into an upstream read rather than a failure.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(getDefaultDataSourceFactory())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * 请求未设置 Accept 头时，补上默认值（支持所有类型）
     */
    public static Response addDefaultAccept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Accept") == null) {
            request = request.newBuilder()
                    .header("Accept", "*/*")
                    .build();
        }
        return chain.proceed(request);
    }

    /**
     * 创建接受头拦截器
     */
    public final okhttp3.Interceptor createAcceptInterceptor() {
        // Added as an application interceptor in the constructor, so every request from httpClient
        // passes through it.
        return chain -> addDefaultAccept(chain);
    }

}
