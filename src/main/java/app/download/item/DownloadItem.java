package app.download.item;

public class DownloadItem {
    public final String name;
    public final int flags;
    public final String pageUrl;
    public final String originalUrl;
    public final String type;
    public final Object extra;

    public String url;
    public String referer;
    public String userAgent;
    public String cookie;
    public String mimeType;

    public boolean sniffed;

    public String getReferer() {
        return referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getCookie() {
        return cookie;
    }

    public String contentType;

    public String getContentType() {
        return contentType;
    }

    public String getType() {
        return type;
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

    public void setMimeType(String mimeType) {
        if (mimeType==null)return;
        this.mimeType = mimeType;
    }

    public void setReferer(String referer) {
        if (referer==null)return;
        this.referer = referer;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setCookie(String cookie) {
        if (cookie==null)return;
        this.cookie = cookie;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContentType(String contentType) {
        if (contentType==null)return;
        this.contentType = contentType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public Object getExtra() {
        return extra;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public DownloadItem(String name, String type, String pageUrl,  String url, String contentType, String cookie, String mimeType, String referer, String userAgent, int flags) {
        this(name, type, pageUrl, url, contentType, cookie, mimeType, referer, userAgent, null, flags);
    }

    public DownloadItem(String name, String type,String pageUrl,  String url, String contentType, String cookie, String mimeType, String referer, String userAgent, Object extra, int flags) {
        this.name = name;
        this.type =type;
        this.pageUrl = pageUrl;
        if (url.contains("\\/")) url = url.replaceAll("\\\\/", "/");
        this.url = url;
        this.originalUrl = url;
        this.contentType = contentType;
        this.cookie = cookie;
        this.mimeType = mimeType;
        this.referer = referer;
        this.userAgent = userAgent;
        this.extra = extra;
        this.flags=flags;
    }
}
