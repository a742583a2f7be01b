/*
 * Loads a URL in an off-screen AgentWeb WebView, lets the page's scripts run, and reads the
 * rendered HTML back through a JavaScript bridge. It then posts either a ResultInfo or an
 * ErrorInfo on the default EventBus, tagged with the owner, request id and body content. The
 * constructor normalizes the URL, checks its scheme, may answer from WebCodeGetter's cache, and
 * builds an OkHttp client; setupWebView then strips inline POST and header parameters from the URL
 * and starts the load under a timeout. The main-frame request matching currentUrl is refetched
 * through OkHttp so that custom headers and POST bodies apply. The timeout, the delayed extraction
 * and the bridge share timeoutRunnable and delayedRunnable on a main-thread handler, and release
 * cancels both and destroys the WebView.
 */
package app.dns;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import app.ads.NetworkUtils;
import app.ads.CookieUtils;
import org.greenrobot.eventbus.EventBus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.cyriro.hghkf.APPApplication;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.wbtrans.usapp.omni.R;

import java.net.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebCodeLoader {

    public final Activity activity;
    /**
     * The URL without its "POST:" prefix and inline parameters; shouldInterceptRequest refetches
     * only the request whose URL equals it exactly.
     */
    public String currentUrl;
    public final int requestId;
    public final Object owner;

    public AgentWeb agentWeb;

    /**
     * Bound to the main looper, so the timeout, the delayed extraction and the POST failure report
     * all run on the UI thread, where release can destroy the WebView.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * postBody and jsonBody are only filled for "POST:" URLs; when both are present, jsonBody is
     * the one sent.
     */
    public String postBody;
    public String jsonBody;
    public boolean isPost;

    /**
     * Built from an inline Header={...} parameter; when non-empty it replaces the WebView's own
     * request headers for the refetched main request.
     */
    public Map headers;

    public OkHttpClient httpClient;
    /**
     * Milliseconds to wait after a page finishes before extracting its HTML; it is also added to
     * 15000 ms to give the overall load deadline.
     */
    public int timeout;
    /**
     * Non-null only while a load is pending; the bridge and the POST error path treat null as
     * already finished, which prevents a second report.
     */
    public Runnable timeoutRunnable;
    public Runnable delayedRunnable;

    public final Object bodyContent;
    /**
     * Rewritten in place by setupWebView, so after setup it no longer holds the "POST:" prefix or
     * the inline parameters.
     */
    public String url;

    public WebCodeLoader(Activity activity, Object owner, int requestId, String url, Object bodyContent, int timeout) {
        this(activity, owner, requestId, url, bodyContent, timeout, false);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebCodeLoader(Activity activity, Object owner, int requestId, String url, Object bodyContent, int timeout, boolean readCache) {
        this.activity = activity;
        this.owner = owner;
        this.requestId = requestId;
        this.bodyContent = bodyContent;
        this.timeout = timeout;
        if (url.contains("\\/")) {
            url = url.replaceAll("\\\\/", "/");
        }
        this.url = url;
        // Fails before any WebView exists, so there is nothing to release on this path.
        if (!url.startsWith("http") && !url.startsWith("POST:")) {
            reportFailure(new IllegalArgumentException("url should be start with http or POST:"));
            return;
        }


        // A cache hit is reported synchronously and returns before the HTTP client and WebView are
        // built.
        if (readCache) {
            String cached = WebCodeGetter.readCache(activity, url);
            if (!TextUtils.isEmpty(cached)) {
                reportSuccess(cached);
                return;
            }
        }

        // Cookies from refetched responses are kept in shared preferences, so they persist across
        // loader instances.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(activity));

        // HTTP/1.1 only, no proxy, and host lookups through HttpDns; only the connect timeout is
        // bounded, at 10 seconds.
        httpClient = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .dns(HttpDns.getInstance(activity))
                .cookieJar(cookieJar)
                .build();

        setupWebView();
    }

    public void setupWebView() {
        // The parent layout is never attached to a window, so the WebView renders off-screen.
        LinearLayout webParent = new LinearLayout(activity.getApplicationContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        agentWeb = AgentWeb.with(activity)
                .setAgentWebParent(webParent, layoutParams)
                .useDefaultIndicator()
                .setWebViewClient(new PageWebViewClient())
                .setWebChromeClient(new ChromeClient())
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready()
                .get();

        WebSettings webSettings = agentWeb.getAgentWebSettings().getWebSettings();
        webSettings.setSupportMultipleWindows(true);
        // JavaScript must be on for the injected javascript: call in onPageFinished to reach the
        // bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);


        agentWeb.getAgentWebSettings().toSetting(agentWeb.getWebCreator().getWebView());
        agentWeb.getWebCreator().getWebView().setDownloadListener(null);
        // The name "local_obj" must match the one used in the script that onPageFinished injects.
        agentWeb.getWebCreator().getWebView().addJavascriptInterface(new JsBridge(), "local_obj");



        CookieUtils.syncCookies(activity, url);
        // The url may carry a "POST:" prefix and inline PostBody/JsonBody/Header parameters
        if (url.startsWith("POST:")) {
            postBody = null;
            if (url.matches(".*PostBody=\\{.*?\\}.*")) {
                Pattern pattern = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))");
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    String postBodyParameter = matcher.group(1);
                    url = url.replace(postBodyParameter, "");
                    postBody = matcher.group(2);
                }
            }

            jsonBody = null;
            if (url.matches(".*JsonBody=\\{.*?\\}.*")) {
                Pattern pattern = Pattern.compile("(\\??&?JsonBody=(\\{.*?\\}))");
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    String jsonBodyParameter = matcher.group(1);
                    url = url.replace(jsonBodyParameter, "");
                    jsonBody = matcher.group(2);
                }
            }

            // Removes the five characters "POST:" only after the parameters are cut out, so the
            // parameter replacements work on the prefixed string.
            url = url.substring(5);
            isPost = true;
            currentUrl = url;
        } else {
            isPost = false;
        }


        headers = null;
        // Header parameters are parsed for GET and POST alike, with the same brace matching as the
        // body parameters.
        if (url.matches(".*Header=\\{.*?\\}.*")) {
            Pattern pattern = Pattern.compile("(\\??&?Header=(\\{.*?\\}))");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                String headerParameter = matcher.group(1);
                url = url.replace(headerParameter, "");
                String headersString = matcher.group(2);
                headers = CookieUtils.buildHeaders(activity, url, headersString);
                // Reset to the stripped URL so it matches what the WebView will actually request.
                currentUrl = url;
                String ua = null;
                if (headers.containsKey("User-Agent")) {
                    ua = (String) headers.get("User-Agent");
                }
                // If both spellings are present, the lower-case key wins; with no value, the app's
                // default agent is added to the headers and the WebView keeps its own user agent
                // string.
                if (headers.containsKey("user-agent")) {
                    ua = (String) headers.get("user-agent");
                }
                if (TextUtils.isEmpty(ua)) {
                    headers.put("User-Agent", APPApplication.userAgent);
                } else {
                    webSettings.setUserAgentString(ua);
                }
            }
        } else {
            currentUrl = url;
        }
        boolean b = NetworkUtils.isNetworkAvailable(activity);
        if (b) {
            timeoutRunnable = () -> WebCodeLoader.this.onTimeout();
            // For example, a timeout of 3000 ms gives the page 18000 ms in total before a failure
            // is reported.
            handler.postDelayed(timeoutRunnable, this.timeout + 15000);

            agentWeb.getUrlLoader().loadUrl(url);
        } else {
            release();
            reportFailure(new Exception("请检查网络！"));
        }
    }

    public final void onTimeout() {
        // Cleared first so that a bridge callback arriving afterwards sees the request as finished
        // and reports nothing.
        timeoutRunnable = null;
        release();
        reportFailure(new Exception("网页加载超时！"));
    }

    /**
     * Cancels whichever runnables are pending and destroys the WebView, so it must run on the UI
     * thread.
     */
    public void release() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        if (delayedRunnable != null) {
            handler.removeCallbacks(delayedRunnable);
            delayedRunnable = null;
        }
        agentWeb.destroy();
    }

    /**
     * Only the first main-frame error is also passed to AgentWeb's default error handling.
     */
    public boolean firstLoad = true;

    /**
     * Posts an ErrorInfo whose message is the current value of url, with the request id, owner and
     * body content copied in, so subscribers can match it to their request.
     */
    public void reportFailure(Exception e) {
        new StringBuilder().append("webCodeFailure ").append(url).append(" ").append(e);
        ErrorInfo info = new ErrorInfo();
        info.setError(e);
        info.setMessage(url);
        info.setTag(owner);
        info.setCode(requestId);
        info.setData(bodyContent);
        EventBus.getDefault().post(info);
    }

    /**
     * Same tagging as reportFailure, with the extracted HTML as the source.
     */
    public void reportSuccess(String source) {
        new StringBuilder().append("webCodeSuccess ").append(url);
        ResultInfo info = new ResultInfo();
        info.setSource(source);
        info.setMessage(url);
        info.setCode(requestId);
        info.setTag(owner);
        info.setData(bodyContent);
        EventBus.getDefault().post(info);
    }


    /**
     * Auto-confirms every alert so that page scripts never block waiting on a dialog that cannot
     * be shown.
     */
    public static class ChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }

    /**
     * Registered as "local_obj"; showSource is the one method page scripts can call.
     */
    public final class JsBridge {
        public JsBridge() {
        }

        @JavascriptInterface
        public void showSource(String html) {
            // The timeout is cancelled before reporting so it cannot post a failure after this
            // success. The bridge is called off the UI thread, so the whole report, including
            // release, which destroys the WebView, is posted back to it.
            activity.runOnUiThread(() -> {
                if (timeoutRunnable == null) {
                    return;
                }
                handler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
                reportSuccess(html);
                WebCodeGetter.writeCache(activity, WebCodeLoader.this.url, html);
                release();
            });
        }
    }

    public class PageWebViewClient extends WebViewClient {

        private void notifyPageFinished(WebView view, String url) {
            // Cleared because this runnable is the one now running, so there is nothing left to
            // cancel.
            delayedRunnable = null;
            int delay = timeout;
            timeout = 0;
            onPageFinished(view, url);
            timeout = delay;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // When timeout is non-zero, extraction is deferred by timeout ms after the latest
            // page-finished callback, and each new callback restarts the wait. notifyPageFinished
            // sets timeout to 0 for its own re-entry, so that call falls through to extraction, and
            // then restores it. For example, timeout 3000 extracts 3000 ms after the last finish.
            if (timeout != 0) {
                if (delayedRunnable != null) {
                    handler.removeCallbacks(delayedRunnable);
                }
                delayedRunnable = () -> {
                    notifyPageFinished(webView, url);
                };
                handler.postDelayed(delayedRunnable, timeout);
                return;
            }
            // Cookies are saved before extraction; document.documentElement.innerHTML returns the
            // markup inside the html element, without the html tag itself.
            CookieUtils.saveCookies(activity, url);
            webView.loadUrl("javascript:window.local_obj.showSource(document.documentElement.innerHTML);");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The first main-frame error also goes to AgentWeb's default handling. Every main-frame
            // error releases the loader and is reported as a failure; subresource errors are ignored.
            if (firstLoad) {
                if (request.isForMainFrame()) {
                    firstLoad = false;
                    super.onReceivedError(view, request, error);
                    release();
                    reportFailure(new Exception("网页加载失败！"));
                }
            } else {
                if (request.isForMainFrame()) {
                    release();
                    reportFailure(new Exception("网页加载失败！"));
                }
            }
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This callback runs off the UI thread, which is why the OkHttp call below can execute
            // synchronously.
            String url = request.getUrl().toString();//url地址
            new StringBuilder().append("shouldInterceptRequest: ").append(url);
            if (url.equals(currentUrl)) {
                try {
                    Request.Builder builder = new Request.Builder();
                    // Custom headers replace the WebView's own headers completely; otherwise the
                    // WebView's headers are sent, with a Cookie header added from CookieUtils when
                    // it has one.
                    if (headers != null && !headers.isEmpty()) {
                        for (Object o : headers.entrySet()) {
                            Map.Entry entry = (Map.Entry) o;
                            builder.addHeader((String) entry.getKey(), (String) entry.getValue());
                        }
                    } else {
                        Map<String, String> requestHeaders = request.getRequestHeaders();
                        String cookies = CookieUtils.getCookies(activity, url);
                        if (!TextUtils.isEmpty(cookies)) {
                            requestHeaders.put("Cookie", cookies);
                        }
                        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                            builder.addHeader(entry.getKey(), entry.getValue());
                        }

                    }

                    Request toRequest;
                    if (isPost) {
                        // JSON body first, then a form built from postBody, and otherwise an empty
                        // form, so a POST always carries a body.
                        RequestBody requestBody = null;
                        if (jsonBody != null) {
                            requestBody = RequestBody.create(jsonBody, CookieUtils.JSON_MEDIA_TYPE);
                        }
                        if (postBody != null && requestBody == null) {
                            FormBody.Builder formBuilder = new FormBody.Builder();
                            CookieUtils.addJsonForm(postBody, formBuilder);
                            requestBody = formBuilder.build();
                        }
                        if (requestBody == null) {
                            requestBody = new FormBody.Builder().build();
                        }

                        toRequest = builder.url(url).post(requestBody).build();
                    } else {
                        toRequest = builder.url(url).get().build();
                    }

                    Call call = httpClient.newCall(toRequest);
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // Uses the final request URL, so cookies are synced for the host reached
                        // after any redirects.
                        CookieUtils.syncCookies(activity, response.request().url().toString());
                        ResponseBody body = response.body();
                        if (body != null) {
                            // The MIME type is always text/html; the charset comes from
                            // Content-Type, or null when the response has none.
                            String charset = body.contentType() != null && body.contentType().charset() != null ? body.contentType().charset().name() : null;
                            // The body stream is handed to the WebView to read, so the response is
                            // not closed on this path.
                            WebResourceResponse webResourceResponse = new WebResourceResponse("text/html", charset, body.byteStream());

                            return webResourceResponse;
                        }
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only POST failures are reported, because the WebView's own fallback load
                    // would be a GET; the check on timeoutRunnable keeps this from reporting after
                    // a success or a timeout.
                    if (isPost) {
                        handler.post(() -> {
                            if (timeoutRunnable != null) {
                                release();
                                reportFailure(e);
                            }
                        });
                    }
                }
            }
            // This is reached on a non-success status, a null body or any exception, and the
            // WebView then loads the URL itself; a failed POST refetch is also reported as a failure.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only http(s) URLs, URLs containing "text/html" and about:blank are passed on; any
            // other scheme is consumed here, so nothing is opened.
            if (url.startsWith("http") || url.contains("text/html") || url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                return true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Same filter as the String overload, for the request-based callback.
            if (url.startsWith("http") || url.contains("text/html") || url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                return true;
            }

        }
    }

}
