/*
 * Loads queued download items, one at a time, into an embedded AgentWeb WebView and reports the
 * media URL found for each one. QueueThread takes an item whenever loadPending is set, arms an
 * overall timeout on the main-thread handler and calls loadRequest. loadRequest rewrites the URL
 * from the subscribed videoRules or apiConfig, strips the POST, PostBody, JsonBody and Header
 * parameters out of it, and loads the result on the UI thread. PageClient then refetches the main
 * URL through OkHttp, reports URLs that match the item's target regex at once, and puts other
 * non-static URLs on sniffQueue, which is shared with MediaSniffer. Every result arrives at
 * onSniffOut as a SniffEvent, either directly or through EventBus. onSniffOut uses requestId to
 * drop results from older loads, notifies sniffListener and sets loadPending so the worker moves
 * on to the next item.
 */
package app.download.item;

import app.ads.CookieUtils;
import app.ads.SkipUrlCodec;
import app.config.ObjectCallback;
import app.dns.HttpDns;
import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;
import app.json.SubscribeManager;
import app.prefs.XmlPreferences;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import ZalteVik.CodeCallback;
import app.searcher.AppBootstrap;
import ZalteVik.SourceConfig;
import ZalteVik.WebPageThread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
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
import com.wbtrans.usapp.omni.R;

import java.net.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MatchCallback {
    /**
     * Items waiting to be loaded, in FIFO order; enqueue adds to it and QueueThread blocks in
     * take() until one is present.
     */
    public final LinkedBlockingQueue<DownloadItem> taskQueue;
    /**
     * Candidate resource URLs shared with MediaSniffer; each UrlTask carries the requestId that
     * was current when it was queued.
     */
    public final LinkedBlockingQueue<UrlTask> sniffQueue;
    public final Activity activity;
    public final AgentWeb agentWeb;
    public final OkHttpClient httpClient;
    /**
     * Main-thread handler that runs the overall, per-resource and fixed-duration timeouts.
     */
    public final Handler h = new Handler(Looper.getMainLooper());
    public final MediaSniffer sniffManager;
    public final SubscribeManager apiRegistry;
    public final Context context;
    public final WebCodeGetter urlResolver;
    /**
     * Item now being loaded; it is written in loadRequest on the worker thread and read in WebView
     * callbacks and onSniffOut, hence volatile.
     */
    public volatile DownloadItem currentRequest;
    public QueueThread workerThread;
    /**
     * Overall timeout for the current item; it is cancelled by onSniffOut, by a failed API lookup
     * and by destroy.
     */
    public Runnable delayedLoad;
    public SnifferCallback sniffListener;
    /**
     * Headers parsed from a Header={...} parameter, or null when the URL had none, in which case
     * the WebView's own request headers are used.
     */
    public Map headers;
    /**
     * The current item's flags, used as a fixed sniff duration in milliseconds; zero means the
     * page is finished as soon as it loads.
     */
    public int delayMs;
    public boolean isPost;
    /**
     * Grows by one on each load and on each overall timeout; any event that carries an older id is
     * discarded by onSniffOut.
     */
    public volatile long requestId = 0;
    /**
     * Pending task that queues the main URL itself for sniffing when no other request follows it
     * within five seconds.
     */
    public Runnable sniffTimeoutTask;
    /**
     * When true, sniffListener.onComplete is called after each finished page load.
     */
    public boolean videoPage;
    public volatile boolean destroyed;
    /**
     * Set once the main URL has been served through OkHttp, so that later requests for the same
     * URL go down the sniffing branch.
     */
    public boolean videoFound;
    public Runnable loadTimeoutTask;
    /**
     * Gate for QueueThread; it is set by startWorker, onSniffOut, the overall timeout and a failed
     * API lookup, and cleared when an item is taken.
     */
    public volatile boolean loadPending;
    /**
     * Rules keyed by exact item URL; an entry replaces the URL with its skipUrl.
     */
    public JSONObject videoRules;
    /**
     * True once a URL has been loaded straight into the WebView rather than through urlResolver;
     * only then are hide scripts applied.
     */
    public boolean loadRequested;
    public JSONObject apiConfig;
    /**
     * Form body from a PostBody={...} parameter; it is used only when jsonBody is null.
     */
    public String postBody;
    public String jsonBody;

    /**
     * Builds the WebView with JavaScript enabled, the OkHttp client and the sniffer, then waits
     * for both remote configs before starting the worker.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MatchCallback(Activity activity, Context c, ViewGroup parent) {
        this.activity = activity;
        this.context = c;

        // Registration lets onGetWebCodeSuccess and onSniffOut receive events; destroy removes it.
        EventBus.getDefault().register(this);
        agentWeb = AgentWeb.with(this.activity)
                .setAgentWebParent(parent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(new PageClient())
                .setWebChromeClient(new ChromeClient())
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready()
                .get();

        WebSettings settings = agentWeb.getAgentWebSettings().getWebSettings();
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        WebView view = agentWeb.getWebCreator().getWebView();
        agentWeb.getAgentWebSettings().toSetting(view);
        view.setDownloadListener(null);

        taskQueue = new LinkedBlockingQueue<>();
        sniffQueue = new LinkedBlockingQueue<>();

        // Cookies are persisted in shared preferences, so OkHttp requests made from
        // shouldInterceptRequest carry them; DNS goes through HttpDns and no proxy is used.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(c));
        httpClient = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .dns(HttpDns.getInstance(c))
                .cookieJar(cookieJar)
                .build();
        // The sniffer receives the same sniffQueue that PageClient fills.
        sniffManager = new MediaSniffer(c, this, sniffQueue);
        sniffManager.start();
        urlResolver = new WebCodeGetter(this, c);

        // The two subscriptions are chained, so the worker starts only after analysisApi and then
        // videoManager have answered, or as soon as either fails; after an early failure apiConfig
        // and videoRules stay null and items load unchanged.
        apiRegistry = SubscribeManager.getInstance(activity.getApplication());
        apiRegistry.subscribe("analysisApi", new ObjectCallback() {
            public void onResult(JSONObject obj) {
                apiConfig = obj;
                apiRegistry.subscribe("videoManager", new ObjectCallback() {
                    public void onResult(JSONObject obj) {
                        videoRules = obj;
                        startWorker();
                    }

                    @Override
                    public void onFailure(String err) {
                        startWorker();
                        Toast.makeText(c, err, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onSuccess(Object o) {
                        // The value is cast to JSONObject and forwarded to onResult.
                        onResult((JSONObject) o);
                    }
                });
            }

            @Override
            public void onFailure(String err) {
                startWorker();
                Toast.makeText(c, err, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object o) {
                onResult((JSONObject) o);
            }
        });
    }

    // Finds an API entry whose apiSupport list names the url's site; a match from the last used API wins.
    public static JSONObject findApiConfig(Context context, JSONObject apis, String url) {
        JSONObject match = null;
        try {
            String lastApi = XmlPreferences.open(context, "setting").getString("lastApi", null);
            boolean noLastApi = lastApi == null;
            Matcher matcher = Pattern.compile("https?://.*\\.(.*?)\\..*/").matcher(url);
            // URLs that already contain two "http" parts are skipped, and so is a null apis
            // object; both cases return null.
            if (!url.matches(".*http.*http.*") && apis != null && matcher.find()) {
                String site = matcher.group(1);
                Iterator<String> keys = apis.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (match != null && !key.equals(lastApi)) {
                        continue;
                    }
                    JSONObject api = apis.getJSONObject(key);
                    JSONArray supported = api.getJSONArray("apiSupport");
                    for (int i = 0; i < supported.length(); i++) {
                        if (supported.getString(i).equals(site)) {
                            match = api;
                            break;
                        }
                    }
                    if (noLastApi && match != null) {
                        return match;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return match;
    }

    /**
     * Builds a javascript: URL that removes the first element of each pair, where sel[0] completes
     * a getElementsBy method name. For example, {"ClassName","x"} gives
     * "document.getElementsByClassName('x')[0].remove();".
     */
    public final String buildRemoveScript(String[][] selectors) {
        StringBuilder script = new StringBuilder();
        script.append("javascript:");
        for (String[] sel : selectors) {
            script.append("document.getElementsBy").append(sel[0]).append("('").append(sel[1]).append("')[0].remove();");
        }
        return script.toString();
    }

    /**
     * Returns the removal script for the first host substring found anywhere in the URL, in the
     * order listed, or null when none is found.
     */
    public String getHideScript(String url) {
        if (url.contains("bilibili.com")) {
            return buildRemoveScript(new String[][]{{"ClassName", "b-top-nav"}});
        }
        if (url.contains("mgtv.com")) {
            return buildRemoveScript(new String[][]{
                    {"ClassName", "mg-down-btn"},
                    {"ClassName", "mg-header-topnav"},
                    {"ClassName", "mg-header-bar"}
            });
        }
        if (url.contains("baofeng.com")) {
            return buildRemoveScript(new String[][]{{"TagName", "header"}});
        }
        if (url.contains("iqiyi.com")) {
            return buildRemoveScript(new String[][]{{"ClassName", "m-navigation"}});
        }
        if (url.contains("film.sohu.com")) {
            return buildRemoveScript(new String[][]{{"ClassName", "js_header"}});
        }
        if (url.contains("cctv.com")) {
            return buildRemoveScript(new String[][]{
                    {"ClassName", "title_area"},
                    {"ClassName", "head_diceng"}
            });
        }
        if (url.contains("fun.tv") || url.contains("funshion.com")) {
            return buildRemoveScript(new String[][]{{"ClassName", "g-hd"}});
        }
        if (url.contains("le.com")) {
            return buildRemoveScript(new String[][]{{"ClassName", "headBox"}});
        }
        return null;
    }

    /**
     * Runs on the worker thread. It numbers the load, applies a rule or API rewrite, extracts the
     * request parameters, and then hands the item to the UI thread. The id captured here lets
     * callbacks detect that a newer load has started.
     */
    public final void loadRequest(DownloadItem request) {
        final long id = ++requestId;
        videoFound = false;
        String url = request.getUrl();
        if (url.contains("\\/")) {
            url = url.replaceAll("\\\\/", "/");
        }
        JSONObject rule = videoRules;
        String userAgent = null;
        if (rule != null && rule.has(url)) {
            try {
                JSONObject entry = videoRules.getJSONObject(url);
                if (entry.optBoolean("encrypted", false)) {
                    request.setUrl(url = SkipUrlCodec.decode(entry.getString("skipUrl")));
                } else {
                    request.setUrl(url = entry.getString("skipUrl"));
                }
                // A rule's skipUrl replaces every sniff hint the item carried, so nothing from an
                // earlier API applies to it.
                request.setTargetRegex(null);
                request.setTargetExtensions(null);
                request.setExcludeRegex(null);
                request.setJavaScript(null);
                request.setPlayUrl(null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONObject api = findApiConfig(context, apiConfig, url);
            if (api != null) {
                url = AppBootstrap.expandPlaceholders(context,
                        Objects.requireNonNull(AppBootstrap.optDecodedString(api, "apiUrl")).replaceAll("\\{ItemUrlOrId\\}", Matcher.quoteReplacement(url)));
                // APIs with realUrlRegex are resolved by WebPageThread instead of the WebView, so
                // the method returns early without loading a page.
                if (api.has("realUrlRegex")) {
                    request.setUrl(url);
                    request.setSniffed(true);
                    currentRequest = request;
                    SourceConfig config = new SourceConfig(
                            AppBootstrap.optDecodedString(api, "realUrlRegex"),
                            AppBootstrap.optDecodedString(api, "realApiRegex"),
                            AppBootstrap.optDecodedString(api, "realExtensionsRegex"),
                            AppBootstrap.optDecodedString(api, "finalUrl"));
                    WebPageThread webPageThread = new WebPageThread(activity, config, url, new CodeCallback() {
                        public final void reportFailure() {
                            if (sniffListener != null) {
                                sniffListener.onError("解析失败！");
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // A failure from a superseded load is ignored; otherwise the overall
                            // timeout is cancelled and the worker is released at once.
                            if (id != requestId) return;
                            if (delayedLoad != null) {
                                h.removeCallbacks(delayedLoad);
                                delayedLoad = null;
                            }
                            loadPending = true;
                            activity.runOnUiThread(this::reportFailure);
                        }

                        @Override
                        public void onSuccess(String src, Object extra) {
                            // The thread's extra value becomes the event's MIME type and src
                            // becomes the sniffed URL, tagged with this load's id.
                            SniffEvent event = new SniffEvent(MatchCallback.this, "", (String) extra, src, null);
                            event.setRequestId(id);
                            onSniffOut(event);
                        }
                    });
                    webPageThread.start();
                    return;
                }
                // Without realUrlRegex, the API URL is loaded in the WebView and the API's sniff
                // hints replace the item's hints.
                request.setUrl(url);
                request.setTargetRegex(AppBootstrap.optDecodedString(api, "sniffTargetRegex"));
                request.setTargetExtensions(AppBootstrap.optDecodedString(api, "sniffTargetExtensions"));
                request.setExcludeRegex(AppBootstrap.optDecodedString(api, "sniffExcludeRegex"));
                request.setJavaScript(AppBootstrap.optDecodedString(api, "sniffJavaScript"));
                request.setPlayUrl(AppBootstrap.optDecodedString(api, "sniffPlayUrl"));
            }
        }
        String cookies = CookieUtils.getCookies(activity, url);
        if (!TextUtils.isEmpty(cookies)) {
            CookieUtils.syncCookies(context, url);
        }
        if (url.startsWith("POST:")) {
            postBody = null;
            if (url.matches(".*PostBody=\\{.*?\\}.*")) {
                Pattern p = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))");
                Matcher m = p.matcher(url);
                if (m.find()) {
                    url = url.replace(m.group(1), "");
                    postBody = m.group(2);
                }
            }
            jsonBody = null;
            if (url.matches(".*JsonBody=\\{.*?\\}.*")) {
                Pattern p = Pattern.compile("(\\??&?JsonBody=(\\{.*?\\}))");
                Matcher m = p.matcher(url);
                if (m.find()) {
                    url = url.replace(m.group(1), "");
                    jsonBody = m.group(2);
                }
            }

            url = url.substring(5);
            isPost = true;
        } else {
            isPost = false;
        }
        // Cleared on every load, so headers from an earlier item never carry over.
        headers = null;
        if (url.matches(".*Header=\\{.*?\\}.*")) {
            Pattern p = Pattern.compile("(\\??&?Header=(\\{.*?\\}))");
            Matcher m = p.matcher(url);
            if (m.find()) {
                url = url.replace(m.group(1), "");
                String headerStr = m.group(2);
                headers = CookieUtils.buildHeaders(activity, url, headerStr);
                // When both spellings are present, the lower-case value wins. An empty agent adds
                // the application default to the headers; otherwise the WebView agent is changed
                // on the UI thread.
                if (headers.containsKey("User-Agent")) {
                    userAgent = (String) headers.get("User-Agent");
                }
                if (headers.containsKey("user-agent")) {
                    userAgent = (String) headers.get("user-agent");
                }
                if (TextUtils.isEmpty(userAgent)) {
                    headers.put("User-Agent", APPApplication.userAgent);
                } else {
                    String finalUserAgent = userAgent;
                    activity.runOnUiThread(() -> setUserAgent(finalUserAgent));
                }
            }
        }
        // currentRequest must be set before the load is dispatched, because PageClient compares
        // every intercepted URL against it.
        request.setUrl(url);
        request.setSniffed(false);
        currentRequest = request;
        activity.runOnUiThread(() -> dispatchLoad(request));
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public int pendingTaskCount() {
        return taskQueue.size();
    }

    public final void setUserAgent(String ua) {
        agentWeb.getAgentWebSettings().getWebSettings().setUserAgentString(ua);
    }

    /**
     * A URL that contains "http" twice, such as an API URL wrapping the item URL, is shown inside
     * a full-size iframe page whose title is the escaped name and episode. Listed hosts are
     * fetched as HTML through urlResolver; all other URLs load directly.
     */
    public final void loadUrl(DownloadItem request) {
        String url = request.getUrl();
        if (url.matches("http.*http.*")) {
            String html = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + escapeHtml(request.getName()) + " " + escapeHtml(request.getEpisode()) + "</title><style type=\"text/css\">body,html,div{background-color:#000;padding: 0;margin: 0;width:100%;height:100%;color:#aaa;}</style></head><body>" +
                    "<iframe width=\"100%\" height=\"100%\" allowTransparency=\"true\" frameborder=\"0\" allowfullscreen=\"true\" scrolling=\"no\" src=\"" + escapeHtml(url) + "\"></iframe>" +
                    "</body></html>";
            agentWeb.getUrlLoader().loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
            return;
        }

        if (url.contains("m.ixigua.com")) {
            // One mobile host is rewritten to its www host over https before routing.
            url = url.replace("m.ixigua.com", "www.ixigua.com").replace("http://", "https://");
        }

        if (isSupportedSite(url)) {
            urlResolver.getWebCodeFromUrl(url);
        } else {
            loadRequested = true;
            agentWeb.getUrlLoader().loadUrl(url);
        }
    }

    public final void dispatchLoad(DownloadItem request) {
        loadUrl(request);
    }

    /**
     * String.valueOf turns null into the text "null" before encoding.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * loadPending is set before the thread starts, so the first queued item is taken without
     * waiting for an event.
     */
    public final void startWorker() {
        loadPending = true;
        workerThread = new QueueThread();
        workerThread.start();
    }

    public void setSniffListener(SnifferCallback callback) {
        sniffListener = callback;
    }

    /**
     * Builds a player page from the HTML and URL that urlResolver fetched. Each listed host has
     * its own rule for finding the video id, and an unmatched URL loads nothing.
     */
    public void handleWebCode(ResultInfo info) {
        String htmlCode = info.getSource();
        String currentUrl = info.getMessage();
        // Empty HTML triggers another fetch of the same URL; no retry count is kept.
        if (TextUtils.isEmpty(htmlCode)) {
            urlResolver.getWebCodeFromUrl(currentUrl);
            return;
        }
        videoPage = true;
        if (currentUrl != null && currentUrl.contains("youku.com") && currentUrl.contains("id_")) {
            String substring = currentUrl.substring(currentUrl.indexOf("id_") + 3, currentUrl.indexOf("?"));
            String htmlStr = "<html><body><style type=\"text/css\">body,html,video,iframe{background-color:#000;padding: 0;margin: 0;width:100%;height:100%;color:#aaa;}</style><iframe src='http://player.youku.com/embed/" + escapeHtml(substring.replace(".html", "")) + "' frameborder=0 'allowfullscreen'></iframe></body></html>";
            new StringBuilder().append("webViewLoadCode: videoId=").append(substring);
            agentWeb.getUrlLoader().loadData(htmlStr, "text/html", "gzip");
        } else if (currentUrl != null && currentUrl.contains("tudou.com") && currentUrl.contains("==.html")) {
            // Takes the last path segment before ".html"; for example, ".../XYZ==.html" gives
            // "XYZ==".
            String substring2 = currentUrl.substring(currentUrl.lastIndexOf("/") + 1, currentUrl.indexOf(".html"));
            String htmlStr = "<html><body><style type=\"text/css\">body,html,video,iframe{background-color:#000;padding: 0;margin: 0;width:100%;height:100%;color:#aaa;}</style><iframe src='http://player.youku.com/embed/" + escapeHtml(substring2) + "' frameborder=0 'allowfullscreen'></iframe></body></html>";
            new StringBuilder().append("webViewLoadCode: videoId=").append(substring2);
            agentWeb.getUrlLoader().loadData(htmlStr, "text/html", "gzip");
        } else if (currentUrl != null && htmlCode != null && !htmlCode.equals("") && currentUrl.contains("v.qq.com")) {
            String substring3 = "";
            // Example: "...?vid=abc&t=1" gives "vid=abc", so the URL needs an '&' after vid.
            // Otherwise the id is read from the "vid":"..." text in the HTML.
            if (currentUrl.contains("vid=")) {
                new StringBuilder().append("webViewLoadCode: url have vid ").append(currentUrl);
                substring3 = currentUrl.substring(currentUrl.indexOf("vid="), currentUrl.indexOf("&"));
            } else {
                int vidIndex = htmlCode.indexOf("\"vid\":\"") + 7;
                substring3 = "vid=" + htmlCode.substring(vidIndex, htmlCode.indexOf("\"", vidIndex));

            }
            String htmlStr = "<html><body><style type=\"text/css\">body,html,video,iframe{background-color:#000;padding: 0;margin: 0;width:100%;height:100%;color:#aaa;}</style><iframe src='https://v.qq.com/txp/iframe/player.html?" + escapeHtml(substring3) + "' frameborder=0 'allowfullscreen'></iframe></body></html>";
            new StringBuilder().append("webViewLoadCode: videoId=").append(substring3);
            agentWeb.getUrlLoader().loadData(htmlStr, "text/html", "gzip");
        } else if (currentUrl != null && htmlCode != null && !htmlCode.equals("") && currentUrl.contains("tv.sohu.com")) {
            int vidIndex2 = htmlCode.indexOf("vid:") + 4;
            // Reads the text after "vid:" up to the next comma and drops quotes; for example,
            // "vid:'123'," gives "123".
            String substring4 = htmlCode.substring(vidIndex2, htmlCode.indexOf(",", vidIndex2)).replaceAll("'", "");
            String htmlStr = "<html><body><style type=\"text/css\">body,html,video,iframe{background-color:#000;padding: 0;margin: 0;width:100%;height:100%;color:#aaa;}</style><iframe frameborder=\"0\" src=\"https://tv.sohu.com/s/sohuplayer/iplay.html?vid=" + escapeHtml(substring4) + "&autoplay=true&disablePlaylist=true\" allowFullScreen=\"true\" scrolling=\"no\"></iframe></body></html>";
            new StringBuilder().append("webViewLoadCode: videoId=").append(substring4);
            agentWeb.getUrlLoader().loadData(htmlStr, "text/html", "gzip");

        } else if (currentUrl != null && htmlCode != null && !htmlCode.equals("") && currentUrl.contains("pptv.com")) {

            int cidIndex = htmlCode.indexOf("\"cid\":");
            // The offset 6 skips the six characters of "cid": and the id runs up to the next
            // comma.
            String substring5 = htmlCode.substring(cidIndex + 6, htmlCode.indexOf(",", cidIndex));
            String htmlStr = "<html><body><style type=\"text/css\">body,html,video,iframe{background-color:#000;padding: 0;margin: 0;width:100%;height:100%;color:#aaa;}</style><iframe src=\"http://player.pptv.com/iframe/index.html#id=" + escapeHtml(substring5) + "&ctx=o%3Dv_share\" frameborder=0 'allowfullscreen'></iframe></body></html>";
            new StringBuilder().append("webViewLoadCode: videoId=").append(substring5);
            agentWeb.getUrlLoader().loadData(htmlStr, "text/html", "gzip");

        } else if (currentUrl != null && currentUrl.contains("wasu.cn")) {
            String substring6 = currentUrl.substring(currentUrl.lastIndexOf("/") + 1, currentUrl.indexOf("?"));
            String htmlStr = "<html><body><style type=\"text/css\">body,html,video,iframe{background-color:#000;padding: 0;margin: 0;width:100%;height:100%;color:#aaa;}</style><iframe src='https://www.wasu.cn/Play/iframe/id/" + escapeHtml(substring6) + "' frameborder=0 'allowfullscreen'></iframe></body></html>";
            new StringBuilder().append("webViewLoadCode: videoId=").append(substring6);
            agentWeb.getUrlLoader().loadData(htmlStr, "text/html", "gzip");
        } else if (currentUrl != null && (currentUrl.contains("cctv.com") || currentUrl.contains("cntv.cn")) && htmlCode != null && !htmlCode.equals("")) {
            // getElementById returns null when the id is absent, and the caught
            // NullPointerException skips the remaining removals in this block. The base URL lets
            // relative links in the cleaned HTML resolve.
            Document element = Jsoup.parse(htmlCode);
            try {
                element.getElementById("header_20180723").remove();
                element.getElementsByClass("ind_footersearch2_xq18058_cemg").remove();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            String htmlStr = element.toString();
            agentWeb.getUrlLoader().loadDataWithBaseURL(currentUrl, htmlStr, "text/html", "gzip", currentUrl);
        } else if (currentUrl != null && currentUrl.contains("1905.com") && htmlCode != null && !htmlCode.equals("")) {
            Document element = Jsoup.parse(htmlCode);
            try {
                element.getElementsByTag("header").remove();
                element.getElementById("app_store").remove();
                element.getElementsByClass("open-app").remove();
                element.getElementsByClass("blueStyle").remove();
                element.getElementsByClass("floatMark nonVIP").remove();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            String htmlStr = element.toString();
            agentWeb.getUrlLoader().loadDataWithBaseURL(currentUrl, htmlStr, "text/html", "gzip", currentUrl);
        }
    }

    /**
     * Setting destroyed ends QueueThread's loop, and interrupt wakes it if it is blocked in
     * take(). Pending handler tasks are removed so none runs after the WebView is destroyed.
     */
    public void destroy() {
        httpClient.cache();
        destroyed = true;
        agentWeb.destroy();
        if (sniffManager != null) sniffManager.stopWorkers();
        if (workerThread != null && !workerThread.isInterrupted()) {
            workerThread.interrupt();
        }
        if (delayedLoad != null) {
            h.removeCallbacks(delayedLoad);
            delayedLoad = null;
        }
        if (sniffTimeoutTask != null) {
            h.removeCallbacks(sniffTimeoutTask);
            sniffTimeoutTask = null;
        }
        if (loadTimeoutTask != null) {
            h.removeCallbacks(loadTimeoutTask);
            loadTimeoutTask = null;
        }
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Decides which URLs go through urlResolver; each host listed here needs a matching branch in
     * handleWebCode, or nothing is loaded for it.
     */
    public boolean isSupportedSite(String url) {
        if (url.contains("cctv.com") || url.contains("cntv.cn")) {
            return true;
        }
        if (url.contains("1905.com")) {
            return true;
        }
        if (url.contains("youku.com")) {
            return true;
        }
        if (url.contains("tudou.com")) {
            return true;
        }
        if (url.contains("v.qq.com")) {
            return true;
        }
        if (url.contains("tv.sohu.com")) {
            return true;
        }
        if (url.contains("pptv.com")) {
            return true;
        }
        if (url.contains("wasu.cn")) {
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo errorInfo) {
    }

    /**
     * EventBus delivers to every registered instance, so only results tagged with this instance
     * are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo resultInfo) {
        if (resultInfo.getTag() != this) return;
        handleWebCode(resultInfo);
    }

    /**
     * Handles results from WebPageThread, PageClient and EventBus. The event must belong to this
     * instance and to the current requestId. A stale event's response body is closed so its
     * connection is released.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSniffOut(SniffEvent event) {
        if (event.getOwner() != this) return;
        if (event.getRequestId() != requestId) {
            if (event.getBody() != null) {
                try {
                    event.getBody().close();
                } catch (Exception ignored) {
                }
            }
            return;
        }
        if (currentRequest == null) {
            return;
        }
        if (delayedLoad != null) {
            h.removeCallbacks(delayedLoad);
            delayedLoad = null;
        }
        String url;
        String regex = currentRequest.getPlayUrl();
        if (!TextUtils.isEmpty(regex)) {
            url = AppBootstrap.expandPlaceholders(context, regex.replace("{SniffOutUrl}", event.getUrl()));
        } else {
            url = event.getUrl();
        }
        Map headers = event.getHeaders();
        // Range headers are dropped so that reuse of these headers does not request only part of
        // the file.
        if (headers != null) {
            headers.remove("Range");
            headers.remove("range");
        }
        SniffResponse result = new SniffResponse(currentRequest.getName(), currentRequest.getSource(), currentRequest.getEpisode(), currentRequest.getUrl(), event.getMimeType(), event.getExtension(), url, headers, currentRequest.getOriginalUrl());
        if (event.getBody() != null) {
            result.setResponse(event.getBody());
        }
        // Loading about:blank stops the sniffed page; onPageFinished ignores that URL.
        agentWeb.getUrlLoader().loadUrl("about:blank");
        if (sniffListener != null) {
            sniffListener.onResponse(result);
        }

        // Releases the worker to take the next item.
        loadPending = true;
    }

    /**
     * Items are taken in insertion order once the worker is released.
     */
    public void enqueue(DownloadItem req) {
        taskQueue.add(req);
    }

    /**
     * Confirms every JavaScript alert at once, so no dialog stalls an unattended page.
     */
    public static class ChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }

    /**
     * Polls every 50 ms until loadPending is set, then takes one item. While the queue is empty,
     * take() blocks with the gate already cleared.
     */
    public class QueueThread extends Thread {
        @Override
        public void run() {
            while (!destroyed) {
                if (!loadPending) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }
                if (loadPending) {
                    loadPending = false;
                    try {
                        DownloadItem request = taskQueue.take();
                        // Nonzero flags keep the sniffer running and extend the overall timeout.
                        // For example, flags 5000 gives 5000 + 15000 = 20000 ms.
                        delayMs = request.getFlags();
                        sniffManager.setRunning(delayMs != 0);
                        if (delayedLoad != null) {
                            h.removeCallbacks(delayedLoad);
                        }
                        delayedLoad = new Runnable() {
                            @Override
                            public void run() {
                                delayedLoad = null;
                                // Bumping requestId makes any result that arrives later for this
                                // item stale, and then the error is reported and the worker
                                // released.
                                requestId++;
                                if (sniffListener != null) {
                                    String msg = currentRequest == null
                                            ? "嗅探超时！"
                                            : currentRequest.getEpisode() + " 嗅探超时！";
                                    sniffListener.onError(msg);
                                }
                                loadPending = true;
                            }
                        };
                        h.postDelayed(delayedLoad, delayMs + 15000);
                        loadRequest(request);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public class PageClient extends WebViewClient {
        /**
         * URLs that do not start with "http", that do not contain "text/html" and that are not
         * about:blank are swallowed, so other schemes never open.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return url.startsWith("http") || url.contains("text/html") || url.equals("about:blank")
                    ? super.shouldOverrideUrlLoading(view, url)
                    : true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("http") || url.contains("text/html") || url.equals("about:blank")) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            return true;
        }

        /**
         * Called on a WebView background thread, which is why the blocking OkHttp call is made
         * here. The first request for the item URL is refetched with the item's headers and body;
         * every later request is a sniff candidate.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            new StringBuilder().append("shouldInterceptRequest: ").append(url);

            if (currentRequest == null) {
                return super.shouldInterceptRequest(view, request);
            }

            if (videoFound == false && url.equals(currentRequest.getUrl())) {
                try {
                    Request.Builder builder = new Request.Builder();
                    // Without custom headers, the WebView's headers are sent along with the stored
                    // cookies; the local map shadows the field.
                    if (headers == null || headers.isEmpty()) {
                        Map<String, String> headers = request.getRequestHeaders();
                        String cookies = CookieUtils.getCookies(activity, url);
                        if (!TextUtils.isEmpty(cookies)) {
                            headers.put("Cookie", cookies);
                        }
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            builder.addHeader(entry.getKey(), entry.getValue());
                        }
                    } else {
                        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                            builder.addHeader((String) entry.getKey(), (String) entry.getValue());
                        }
                    }
                    Request okRequest;
                    RequestBody body = null;
                    if (isPost) {
                        // A JSON body takes precedence over a form body, and a POST with neither
                        // sends an empty form.
                        if (jsonBody != null) {
                            body = RequestBody.create(jsonBody, CookieUtils.JSON_MEDIA_TYPE);
                        }
                        if (postBody != null) {
                            if (body == null) {
                                FormBody.Builder form = new FormBody.Builder();
                                CookieUtils.addJsonForm(postBody, form);
                                body = form.build();
                            }
                        }
                        if (body == null) {
                            body = new FormBody.Builder().build();
                        }
                        okRequest = builder.url(url).post(body).build();
                    } else {
                        okRequest = builder.url(url).get().build();
                    }

                    Call call = httpClient.newCall(okRequest);
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        CookieUtils.syncCookies(activity, response.request().url().toString());
                        ResponseBody bdy = response.body();
                        if (bdy != null) {
                            MediaType contentType = bdy.contentType();
                            String mime = "text/html";
                            if (contentType != null) {
                                mime = contentType.toString();
                                // Parameters are cut from the type; for example, "text/html;
                                // charset=utf-8" becomes "text/html", with the charset passed on
                                // separately.
                                int cs = mime.indexOf(";");
                                if (cs != -1) {
                                    mime = mime.substring(0, cs);
                                }
                            }
                            videoFound = true;
                            return new WebResourceResponse(mime, contentType != null && contentType.charset() != null ? contentType.charset().name() : null, bdy.byteStream());
                        }
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the refetch fails or has no body, the page loads normally. The main URL
                // itself is queued only if no further request cancels this task within five
                // seconds.
                final long id = requestId;
                sniffTimeoutTask = () -> queueResource(url, request, id);
                h.postDelayed(sniffTimeoutTask, 5000);
            } else {
                // Any later request means the page is still loading subresources, so the main URL
                // is not queued.
                if (sniffTimeoutTask != null) {
                    h.removeCallbacks(sniffTimeoutTask);
                    sniffTimeoutTask = null;
                }
                String excludeRegex = currentRequest.getExcludeRegex();
                if (excludeRegex == null || !url.matches(excludeRegex)) {
                    String targetRegex = currentRequest.getTargetRegex();
                    // A target match is reported on the UI thread, and an empty response stops the
                    // WebView from fetching it.
                    if (targetRegex != null && url.matches(targetRegex)) {
                        final long id = requestId;
                        activity.runOnUiThread(() -> reportSniffEvent(url, request, id));
                        return new WebResourceResponse(null, null, null);
                    } else if (!url.contains("text/html") && !url.matches(".*\\.((jpg)?(png)?(jpeg)?(gif)?(ico)?(js)?(html)?(htm)?(css)?(font)?(woff2)?(woff)?(webp)?(bmp)?(tiff)?(tga)?)+(\\?.+)?")) {
                        UrlTask task = new UrlTask(url, request.getRequestHeaders());
                        task.setTimestamp(requestId);
                        sniffQueue.add(task);
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Uses the id captured when the task was scheduled, so a task that runs after a newer load
         * is treated as stale.
         */
        public final void queueResource(String url, WebResourceRequest request, long id) {
            UrlTask task = new UrlTask(url, request.getRequestHeaders());
            task.setTimestamp(id);
            sniffQueue.add(task);
        }

        /**
         * The item's target extensions serve as the MIME type, or "undetermined" when absent.
         */
        public final void reportSniffEvent(String url, WebResourceRequest request, long id) {
            DownloadItem req = currentRequest;
            if (req == null) return;
            String mime = req.getTargetExtensions();
            if (mime == null) {
                mime = "undetermined";
            }
            SniffEvent event = new SniffEvent(MatchCallback.this, "", mime, url, request.getRequestHeaders());
            event.setRequestId(id);
            onSniffOut(event);
        }

        /**
         * With a fixed sniff duration, the finishing steps wait delayMs after the latest page
         * finish, and each new finish restarts the wait. Afterwards the page saves cookies, runs
         * the item's script, starts the first video, applies the hide script and may report
         * completion.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url.equals("about:blank")) {
                return;
            }
            if (delayMs != 0) { // 指定了嗅探时间时，在固定时间后结束嗅探
                if (loadTimeoutTask != null) {
                    h.removeCallbacks(loadTimeoutTask);
                }
                loadTimeoutTask = () -> finishPage(view, url);
                h.postDelayed(loadTimeoutTask, delayMs);
                return;
            }
            CookieUtils.saveCookies(activity, url);
            String customJs = currentRequest == null ? null : currentRequest.getJavaScript();
            if (customJs != null) {
                view.evaluateJavascript(customJs, null);
            }
            view.evaluateJavascript("document.getElementsByTagName('video')[0].play();", null);
            if (loadRequested) {
                String hideScript = getHideScript(url);
                if (hideScript != null) {
                    videoPage = true;
                    agentWeb.getUrlLoader().loadUrl(hideScript);
                }
            }
            if (videoPage && sniffListener != null) {
                activity.runOnUiThread(this::notifyComplete);
            }
        }

        /**
         * Clears delayMs before re-entering onPageFinished, so the deferred call takes the normal
         * path once and the sniffer is stopped.
         */
        public final void finishPage(WebView view, String url) {
            loadTimeoutTask = null;
            delayMs = 0;
            sniffManager.setRunning(false);
            onPageFinished(view, url);
        }

        public final void notifyComplete() {
            sniffListener.onComplete();
        }

        /**
         * Only main-frame errors reach AgentWeb's error page; subresource errors are ignored.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                super.onReceivedError(view, request, error);
            }
        }

        /**
         * Pages with certificate errors are not loaded.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }
}
