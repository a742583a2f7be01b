/*
 * Carries one detection outcome: the final URL, the detected extension, the headers sent, and any
 * fetched response.
 */
package ZenneLio;

import java.util.Map;

import okhttp3.Response;

public class DetectResult {
    public final String url;
    public final String type;
    /**
     * Null when the type came from the URL alone; otherwise still open, so whoever receives it
     * must close it.
     */
    public final Response response;
    public Map headers;

    public DetectResult(String url, String type, Map<String, String> headers, Response response) {
        this.url = url;
        this.type = type;
        this.headers = headers;
        this.response = response;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Map getHeaders() {
        return headers;
    }

    public Response getResponse() {
        return response;
    }
}
