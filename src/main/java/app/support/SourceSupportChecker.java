package app.support;

/**
 * Live-stream addresses (rtmp://, rtsp://): the player opens them itself (MediaSourceProvider),
 * so they are played without sniffing, but the downloader, which fetches over HTTP, cannot save
 * them.
 */
public final class SourceSupportChecker {

    private SourceSupportChecker() {
    }

    public static boolean isSupported(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase();
        return lower.startsWith("rtmp://") || lower.startsWith("rtsp://");
    }
}
