package app.download.item;

import java.util.Map;

import okhttp3.Response;

/**
 * A media address found while sniffing, posted on the event bus by MediaSniffer and handed to the
 * owning MatchCallback's onSniffOut. The requestId tells which load it belongs to, so answers to
 * an earlier request are dropped. body, when set, is the open response whose content type matched.
 */
public class SniffEvent {
    public final Object owner;
    public final String mimeType;
    public final String extension;
    public final String url;
    public final Map<String, String> headers;
    public long requestId;
    public Response body;

    public SniffEvent(Object owner, String mimeType, String extension, String url, Map<String, String> headers) {
        this.owner = owner;
        this.mimeType = mimeType;
        this.extension = extension;
        this.url = url;
        this.headers = headers;
    }

    public Object getOwner() {
        return owner;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public Response getBody() {
        return body;
    }

    public void setBody(Response body) {
        this.body = body;
    }
}
