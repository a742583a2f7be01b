/*
 * Holds one download entry: fixed identity fields (name, source, episode, originalUrl, extra,
 * flags) and mutable fields (url, script, play URL, target and exclude filters, sniffed) that can
 * change after construction. The constructor normalizes the URL once and stores it in both url and
 * originalUrl. After that, only url can change, through setUrl.
 */
package app.download.item;

public class DownloadItem {
    public final String name;
    public final int flags;
    public final String episode;
    public final String originalUrl;
    public final String source;
    public final Object extra;

    /**
     * Starts equal to originalUrl; the two differ only after setUrl is called.
     */
    public String url;
    public String javaScript;
    public String playUrl;
    public String targetExtensions;
    public String excludeRegex;

    /**
     * Defaults to false and changes only through setSniffed; it has no getter.
     */
    public boolean sniffed;

    public String getJavaScript() {
        return javaScript;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getTargetExtensions() {
        return targetExtensions;
    }

    public String targetRegex;

    public String getTargetRegex() {
        return targetRegex;
    }

    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    public int getFlags() {
        return flags;
    }

    public void setSniffed(boolean sniffed) {
        this.sniffed = sniffed;
    }

    public void setExcludeRegex(String excludeRegex) {
        this.excludeRegex = excludeRegex;
    }

    public void setJavaScript(String javaScript) {
        this.javaScript = javaScript;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setTargetExtensions(String targetExtensions) {
        this.targetExtensions = targetExtensions;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTargetRegex(String targetRegex) {
        this.targetRegex = targetRegex;
    }

    public String getExcludeRegex() {
        return excludeRegex;
    }

    public String getName() {
        return name;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public Object getExtra() {
        return extra;
    }

    public String getEpisode() {
        return episode;
    }

    /**
     * Delegates to the full constructor with extra set to null.
     */
    public DownloadItem(String name, String source, String episode,  String url, String targetRegex, String targetExtensions, String excludeRegex, String javaScript, String playUrl, int flags) {
        this(name, source, episode, url, targetRegex, targetExtensions, excludeRegex, javaScript, playUrl, null, flags);
    }

    public DownloadItem(String name, String source,String episode,  String url, String targetRegex, String targetExtensions, String excludeRegex, String javaScript, String playUrl, Object extra, int flags) {
        this.name = name;
        this.source =source;
        this.episode = episode;
        if (url.contains("\\/")) url = url.replaceAll("\\\\/", "/");
        this.url = url;
        // Stores the normalized value, not the raw argument.
        this.originalUrl = url;
        this.targetRegex = targetRegex;
        this.targetExtensions = targetExtensions;
        this.excludeRegex = excludeRegex;
        this.javaScript = javaScript;
        this.playUrl = playUrl;
        this.extra = extra;
        this.flags=flags;
    }
}
