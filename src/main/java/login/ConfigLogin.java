/*
 * Loads a configured login address in an off-screen AgentWeb WebView so the site can set its
 * cookies, then saves those cookies and records a timestamp. The constructor builds an
 * OkHttpClient and calls initWebView. initWebView strips the POST:, PostBody, JsonBody and Header
 * markers out of the address, keeps the cleaned address as targetUrl and starts the load.
 * LoginWebViewClient catches the request for targetUrl, sends it again through OkHttp with the
 * parsed headers and body, and hands the response stream back to the WebView. When the page
 * finishes, after an optional idle delay, or when a main-frame load fails, release cancels any
 * pending callback and destroys the WebView.
 */
package login;

import DorveLix.ThemeColors;

import app.ads.CookieUtils;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import app.dns.HttpDns;
import app.dns.WebCodeGetter;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyriro.hghkf.APPApplication;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

import java.net.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ConfigLogin {
    private final Activity activity;
    private final String host;
    /**
     * Holds the address exactly as passed to the constructor, before any markers are stripped. It
     * is handed to WebCodeGetter.writeCache when the login completes.
     */
    private final String extraHeaders;
    /**
     * Bound to the main looper, so the delayed finish runnable posted in onPageFinished runs on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient;

    /**
     * Idle delay in milliseconds before finishing. Zero means onPageFinished finishes at once.
     * finishPage resets it to zero so its own call to onPageFinished takes the immediate branch.
     */
    private int retryDelay;
    /**
     * Each body is sent at most once: shouldInterceptRequest nulls it after building the request.
     */
    private String postBody;
    private String jsonBody;
    private String url;
    /**
     * Only a request whose URL equals this string exactly is re-sent through OkHttp. All other
     * requests load normally.
     */
    private String targetUrl;
    private AgentWeb agentWeb;
    private Map headers;
    private Runnable pendingRunnable;
    private boolean isPost;
    /**
     * Stays true until the first main-frame error, which alone also gets the default error
     * handling.
     */
    private boolean awaitingMainLoad = true;

    public ConfigLogin(Activity activity, String host, String url, int delayMs) {
        this(activity, host, url, delayMs, null);
    }

    public ConfigLogin(Activity activity, String host, String url, int delayMs, LoginOptions options) {
        this.activity = activity;
        this.host = host;
        this.url = url;
        this.extraHeaders = url;
        this.retryDelay = delayMs;

        // SetCookieCache keeps cookies in memory, and SharedPrefsCookiePersistor writes them to
        // the activity's shared preferences.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(activity));
        
        // Uses HTTP/1.1 only, no proxy, the app's DNS provider, and a cookie jar persisted through
        // SharedPrefsCookiePersistor.
        this.httpClient = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .dns(HttpDns.getInstance(activity))
                .cookieJar(cookieJar)
                .build();

        new StringBuilder().append("ConfigLogin: ").append(this.url);

        // The load starts as soon as the object is constructed, so callers need no separate start
        // call.
        initWebView();
    }

    public void initWebView() {
        // The parent LinearLayout is never attached to a window here, so the page loads without
        // being shown. DISALLOW stops links from opening other apps.
        this.agentWeb = AgentWeb.with(this.activity)
                .setAgentWebParent(new LinearLayout(this.activity.getApplicationContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator((((Integer) ThemeColors.getTheme(0)[1]).intValue()))
                .setWebViewClient(new LoginWebViewClient())
                .setWebChromeClient(new LoginChromeClient())
                .setOpenOtherPageWays(com.just.agentweb.DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .createAgentWeb()
                .ready()
                .get();

        WebView webView = this.agentWeb.getWebCreator().getWebView();
        webView.setDownloadListener(null);

        WebSettings settings = webView.getSettings();
        settings.setSupportMultipleWindows(true);

        // Cookies are synced for the address as given, markers included, before it is parsed.
        CookieUtils.syncCookies(this.activity, this.url);

        // "POST:" prefixed URLs may carry a form body (PostBody={...}) or a JSON body (JsonBody={...})
        if (this.url.startsWith("POST:")) {
            this.postBody = null;
            if (this.url.matches(".*PostBody=\\{.*?\\}.*")) {
                Matcher matcher = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))").matcher(this.url);
                if (matcher.find()) {
                    String group = matcher.group(1);
                    // replace removes every occurrence of the matched text, not only the first.
                    this.url = this.url.replace(group, "");
                    this.postBody = matcher.group(2);
                }
            }

            this.jsonBody = null;
            if (this.url.matches(".*JsonBody=\\{.*?\\}.*")) {
                Matcher matcher = Pattern.compile("(\\??&?JsonBody=(\\{.*?\\}))").matcher(this.url);
                if (matcher.find()) {
                    String group = matcher.group(1);
                    this.url = this.url.replace(group, "");
                    this.jsonBody = matcher.group(2);
                }
            }

            this.url = this.url.substring(5);
            this.isPost = true;
            this.targetUrl = this.url;
        } else {
            this.isPost = false;
        }

        // Custom request headers may be embedded as Header={...}
        this.headers = null;
        // Header markers apply to GET and POST addresses alike. targetUrl is reset after removal,
        // so it matches the address that is finally loaded.
        if (this.url.matches(".*Header=\\{.*?\\}.*")) {
            Matcher matcher = Pattern.compile("(\\??&?Header=(\\{.*?\\}))").matcher(this.url);
            if (matcher.find()) {
                String group = matcher.group(1);
                this.url = this.url.replace(group, "");
                String headersJson = matcher.group(2);
                
                // buildHeaders receives the address after the Header marker has been removed.
                this.headers = CookieUtils.buildHeaders(this.activity, this.url, headersJson);
                this.targetUrl = this.url;

                String userAgent = null;
                // If both spellings are present, the lowercase "user-agent" value wins.
                if (this.headers.containsKey("User-Agent") || this.headers.containsKey("user-agent")) {
                    userAgent = (String) this.headers.get(this.headers.containsKey("user-agent") ? "user-agent" : "User-Agent");
                }
                
                // With no agent given, the default agent goes only into the re-sent headers. A
                // given agent is applied to the WebView itself as well.
                if (TextUtils.isEmpty(userAgent)) {
                    this.headers.put("User-Agent", APPApplication.defaultUserAgent);
                } else {
                    settings.setUserAgentString(userAgent);
                }
            }
        } else {
            this.targetUrl = this.url;
        }

        // The loaded address equals targetUrl, so this main request is caught and re-sent in
        // shouldInterceptRequest.
        this.agentWeb.getUrlLoader().loadUrl(this.url);
    }

    /**
     * The pending finish is removed first, so it no longer fires after the WebView is destroyed.
     */
    public void release() {
        if (this.pendingRunnable != null) {
            this.handler.removeCallbacks(this.pendingRunnable);
            this.pendingRunnable = null;
        }
        this.agentWeb.destroy();
    }

    public interface LoginOptions {}

    public static class LoginChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }

    public class LoginWebViewClient extends WebViewClient {

        /**
         * Shows a short message naming the host, then tears everything down through release.
         */
        public final void showLoginFailed() {
            Toast.makeText(ConfigLogin.this.activity.getBaseContext(), ConfigLogin.this.host + "登陆失败！", Toast.LENGTH_SHORT).show();
            ConfigLogin.this.release();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String urlString = request.getUrl().toString();
            
            new StringBuilder().append("shouldInterceptRequest: ").append(urlString);

            // Redirect targets and sub-resources fail this exact comparison and take the WebView's
            // default loading.
            if (urlString.equals(ConfigLogin.this.targetUrl)) {
                try {
                    Request.Builder builder = new Request.Builder();

                    // Parsed headers replace the WebView's headers entirely, Cookie included.
                    // Without them, the WebView's own headers are used, plus any stored cookies
                    // for the URL.
                    if (ConfigLogin.this.headers != null && !ConfigLogin.this.headers.isEmpty()) {
                        for (Map.Entry entry : (Set<Map.Entry>) ConfigLogin.this.headers.entrySet()) {
                            builder.addHeader((String) entry.getKey(), (String) entry.getValue());
                        }
                    } else {
                        Map<String, String> requestHeaders = request.getRequestHeaders();
                        String cookies = CookieUtils.getCookies(ConfigLogin.this.activity, urlString);
                        if (!TextUtils.isEmpty(cookies)) {
                            requestHeaders.put("Cookie", cookies);
                        }
                        for (Map.Entry entry2 : requestHeaders.entrySet()) {
                            builder.addHeader((String) entry2.getKey(), (String) entry2.getValue());
                        }
                    }

                    Request httpRequest;
                    if (ConfigLogin.this.isPost) {
                        RequestBody requestBody = null;
                        // A JSON body takes priority over a form body. Because both are nulled
                        // after use, a later request for the same URL sends an empty form body.
                        if (ConfigLogin.this.jsonBody != null) {
                            requestBody = RequestBody.create(ConfigLogin.this.jsonBody, CookieUtils.JSON_MEDIA_TYPE);
                            ConfigLogin.this.jsonBody = null;
                        }
                        if (ConfigLogin.this.postBody != null && requestBody == null) {
                            FormBody.Builder builder2 = new FormBody.Builder();
                            CookieUtils.addJsonForm(ConfigLogin.this.postBody, builder2);
                            requestBody = builder2.build();
                            ConfigLogin.this.postBody = null;
                        }
                        if (requestBody == null) {
                            requestBody = new FormBody.Builder().build();
                        }
                        httpRequest = builder.url(urlString).post(requestBody).build();
                    } else {
                        httpRequest = builder.url(urlString).get().build();
                    }

                    // Runs synchronously. WebView calls shouldInterceptRequest on a background
                    // thread, so the network call does not block the UI thread.
                    Response response = ConfigLogin.this.httpClient.newCall(httpRequest).execute();
                    // Cookies are synced for the final URL after any redirects. The MIME type is
                    // forced to text/html, the charset comes from Content-Type or is null, and the
                    // WebView reads and owns the body stream.
                    if (response.isSuccessful()) {
                        CookieUtils.syncCookies(ConfigLogin.this.activity, response.request().url().toString());
                        
                        MediaType contentType = response.body().contentType();
                        WebResourceResponse resourceResponse = new WebResourceResponse(
                                "text/html",
                                contentType != null && contentType.charset() != null ? contentType.charset().name() : null,
                                response.body().byteStream()
                        );
                        return resourceResponse;
                    }
                    // On a non-2xx status the response is closed, and the WebView then loads the
                    // URL itself.
                    response.close();
                } catch (Exception e) {
                    // On an exception, a POST reports failure. A GET falls through to the
                    // WebView's own load.
                    e.printStackTrace();
                    // The WebView's own load would be a GET without the body and headers.
                    if (ConfigLogin.this.isPost) {
                        ConfigLogin.this.activity.runOnUiThread(this::showLoginFailed);
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the load. Only http(s) addresses, about:blank, or addresses
            // containing "text/html" may proceed.
            if (!url.startsWith("http") && !url.contains("text/html") && !url.equals("about:blank")) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("http") || url.contains("text/html") || url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            // With a delay set, finish only after the page has been idle for that long
            if (ConfigLogin.this.retryDelay != 0) {
                if (ConfigLogin.this.pendingRunnable != null) {
                    ConfigLogin.this.handler.removeCallbacks(ConfigLogin.this.pendingRunnable);
                }
                int delay = ConfigLogin.this.retryDelay;
                ConfigLogin.this.pendingRunnable = () -> finishPage(view, url);
                ConfigLogin.this.handler.postDelayed(ConfigLogin.this.pendingRunnable, delay);
            } else {
                // Immediate path: stores cookies for the finished URL, writes the current time in
                // milliseconds, and releases on the UI thread.
                CookieUtils.saveCookies(ConfigLogin.this.activity, url);
                WebCodeGetter.writeCache(ConfigLogin.this.activity, ConfigLogin.this.extraHeaders,
                        String.valueOf(System.currentTimeMillis()));
                ConfigLogin.this.activity.runOnUiThread(ConfigLogin.this::release);
            }
        }

        /**
         * Zeroing retryDelay before calling onPageFinished means the delayed path finishes exactly
         * once, through the immediate branch.
         */
        public final void finishPage(WebView view, String url) {
            ConfigLogin.this.pendingRunnable = null;
            ConfigLogin.this.retryDelay = 0;
            onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The first main-frame error is also passed to the default handling. Every main-frame
            // error counts as a failed login. Sub-resource errors are always ignored.
            if (!ConfigLogin.this.awaitingMainLoad) {
                if (request.isForMainFrame()) {
                    ConfigLogin.this.activity.runOnUiThread(this::showLoginFailed);
                }
            } else if (request.isForMainFrame()) {
                ConfigLogin.this.awaitingMainLoad = false;
                super.onReceivedError(view, request, error);
                ConfigLogin.this.activity.runOnUiThread(this::showLoginFailed);
            }
        }
    }
}
