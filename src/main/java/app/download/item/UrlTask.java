/*
 * Queue entry for MediaSniffer: a URL and its request headers, plus a timestamp that the sniffer
 * copies into each resulting event's request id.
 */
package app.download.item;

import java.util.Map;

public class UrlTask {
    public final String url;
    public final Map headers;
    /**
     * Stays 0 unless setTimestamp is called, in which case events get request id 0.
     */
    public long timestamp;

    public UrlTask(String url, Map<String, String> header) {
        this.url = url;
        this.headers = header;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUrl() {
        return this.url;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Map getHeaders() {
        return this.headers;
    }
}
