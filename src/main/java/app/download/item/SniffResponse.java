package app.download.item;

import java.util.Map;

import okhttp3.Response;

public class SniffResponse {

    public Response getResponse() {
        return response;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getReferer() {
        return referer;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public Response response;
    public String contentDisposition;
    public String referer;
    public  String contentType;
    public  String mimeType;
    public String userAgent;

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Object getExtra() {
        return extra;
    }

    public String url;
    public String method;
    public Object extra;

    public Map getHeaders() {
        return headers;
    }

    public Map headers;

    public SniffResponse(String url, String referer, String method, String contentType,String userAgent,String mimeType, String contentDisposition, Map<String, String> requestHeader,Object extra){
        this.url = url;
        this.referer = referer;
        this.method = method;
        this.contentType = contentType;
        this.userAgent = userAgent;
        this.mimeType = mimeType;
        this.contentDisposition = contentDisposition;
        this.headers = requestHeader;
        this.extra = extra;

    }
}
