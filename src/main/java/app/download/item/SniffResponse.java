/*
 * Carries one sniff result: item name, source, episode, page URL and original URL, plus the
 * detected MIME type, extension, play URL and request headers. The live OkHttp Response is not a
 * constructor argument and stays null until setResponse is called. mimeType has no getter and is
 * read only through the public field.
 */
package app.download.item;

import java.util.Map;

import okhttp3.Response;

public class SniffResponse {

    public Response getResponse() {
        return response;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getSource() {
        return source;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getExtension() {
        return extension;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public Response response;
    public String playUrl;
    public String source;
    public  String pageUrl;
    public  String extension;
    public String mimeType;

    public String getName() {
        return name;
    }

    public String getEpisode() {
        return episode;
    }

    public Object getOriginalUrl() {
        return originalUrl;
    }

    public String name;
    public String episode;
    public Object originalUrl;

    public Map getHeaders() {
        return headers;
    }

    public Map headers;

    /**
     * Stores the headers map as given, without copying it.
     */
    public SniffResponse(String name, String source, String episode, String pageUrl,String mimeType,String extension, String playUrl, Map<String, String> headers,Object originalUrl){
        this.name = name;
        this.source = source;
        this.episode = episode;
        this.pageUrl = pageUrl;
        this.mimeType = mimeType;
        this.extension = extension;
        this.playUrl = playUrl;
        this.headers = headers;
        this.originalUrl = originalUrl;

    }
}
