/*
 * Bundles what a fetch needs as mutable public fields with getters and setters: the OkHttp
 * Request, its url, the owner object and attached userData, a delay in milliseconds, a request
 * code and a fetch policy.
 */
package app.dns;

import okhttp3.Request;

/**
 * RequestInfo
 * <p>
 * 封装请求参数对象，包含 {@link Request}、请求地址、请求方与其附带数据及 {@link WebCodeGetter.FetchPolicy} 等
 */
public class RequestInfo{

    public Request request;
    public Object owner;
    public Object userData;
    public String url;
    /**
     * Stored as plain int milliseconds; nothing here rejects negative values.
     */
    public int delayMillis;
    public WebCodeGetter.FetchPolicy fetchPolicy;
    /**
     * Zero until setRequestCode runs, like delayMillis; url and request are separate fields and
     * nothing here keeps them in step.
     */
    public int requestCode;

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public RequestInfo() {
    }

    public Object getOwner() {
        return this.owner;
    }

    public Request getRequest() {
        return this.request;
    }

    public int getRequestCode() {
        return this.requestCode;
    }

    public WebCodeGetter.FetchPolicy getFetchPolicy() {
        return this.fetchPolicy;
    }

    public void setFetchPolicy(WebCodeGetter.FetchPolicy fetchPolicy) {
        this.fetchPolicy = fetchPolicy;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public int getDelayMillis() {
        return this.delayMillis;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public Object getUserData() {
        return this.userData;
    }

    public String getUrl() {
        return this.url;
    }
}
