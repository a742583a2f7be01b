/*
 * Fetches web page text with OkHttp on one background thread per request, keeps copies in files
 * under the app cache directory, and reports each outcome as a ResultInfo or ErrorInfo event
 * posted to the default EventBus. The public fetch methods write the request settings into shared
 * fields, createTask snapshots them into a RequestInfo, and a FetchThread applies the FetchPolicy:
 * it may post cached text first, then calls the network, decodes the body, follows a short script
 * redirect by starting another thread, and writes or deletes the cache entry. Request keys such as
 * "POST:url&Header={...}&PostBody={...}" or "&JsonBody={...}" are built by buildRequestKey and
 * parsed back by fetch and buildRequest. Each call overwrites the fields left by the previous one
 * before its snapshot is taken.
 */
package app.dns;

import app.prefs.XmlPreferences;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import app.ads.UrlHasher;
import app.ads.NetworkUtils;
import app.ads.CookieUtils;

import org.greenrobot.eventbus.EventBus;

import app.searcher.AppBootstrap;

import android.content.Context;
import android.text.TextUtils;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.Pair;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.brotli.dec.BrotliInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCodeGetter {
    /**
     * Settings of the latest fetch call; a started thread never reads them, because it works only
     * on the RequestInfo copied from them by createTask.
     */
    public int requestTag;
    public String url;
    public Object userData;
    public Request request;
    /**
     * Comes from the attempts argument; any non-zero value makes FetchThread pause before reading
     * the cache and again before the network call.
     */
    public int delayMillis;
    public FetchPolicy fetchPolicy;
    public final String TAG = "WebCodeGetter";
    /**
     * May be null when the one-argument constructor is used; readCache then returns null,
     * addCookieHeader adds nothing and the thread skips writing the cache.
     */
    public final Context context;
    public OkHttpClient client;
    /**
     * Passed as the tag of every posted event so subscribers can tell which owner a result belongs
     * to.
     */
    public final Object callback;

    // 获取远端数据策略枚举
    public enum FetchPolicy {
        // 返回网络数据
        NetReturn,
        // 返回网络数据并保存到本地
        NetReturn_LocalSave_FailLocalReturn,
        // 返回网络数据并保存到本地
        NetReturn_LocalSave_FailLocalNotReturn,
        // 返回本地数据并刷新本地库
        LocalReturn_NetRefresh,
        // 本地没有时则获取网络并保存本地
        LocalReturn_NetSaveWhenFirst,

    }

    public WebCodeGetter(Object call) {
        this(call, null);
    }

    /**
     * Context is assigned before initClient runs because the cookie persistor and the DNS resolver
     * are both built from it.
     */
    public WebCodeGetter(Object call, Context context) {
        this.callback = call;
        this.context = context;
        initClient();
    }

    /**
     * Runs one request; servedFromLocal records that cached text was already posted, after which
     * this thread may still refresh the cache but posts no further success or failure.
     */
    public class FetchThread extends Thread {
        public final RequestInfo info;

        public Request request;
        public boolean servedFromLocal;

        /**
         * The request is copied into a field so a script redirect can replace it with the rebuilt
         * request.
         */
        public FetchThread(RequestInfo info) {
            this.info = info;
            this.request = info.getRequest();
        }

        @Override
        public void run() {
            FetchPolicy fetchPolicy = info.getFetchPolicy();
            String requestId = info.getUrl();
            // 读取缓存
            try {
                // Any non-zero delay gives a fixed 300 ms pause before the cache read and the full
                // delay again before the network call; for 2000 that is 300 ms, cache read, then
                // 2000 ms.
                int sleepMillis = info.getDelayMillis();
                if (sleepMillis != 0) {
                    Thread.sleep(300);
                }
                // Only the two Local policies read the cache first; LocalReturn_NetSaveWhenFirst
                // stops once cached text was posted, while LocalReturn_NetRefresh goes on to
                // refresh it.
                if (fetchPolicy == FetchPolicy.LocalReturn_NetRefresh || fetchPolicy == FetchPolicy.LocalReturn_NetSaveWhenFirst) {
                    String result = readCache(getContext(WebCodeGetter.this), requestId);
                    if (result != null && !result.equals("")) {
                        notifySuccess(info, result, true);
                        servedFromLocal = true;
                    }
                }
                if (servedFromLocal && fetchPolicy == FetchPolicy.LocalReturn_NetSaveWhenFirst) {
                    return;
                }
                if (sleepMillis != 0) {
                    Thread.sleep(sleepMillis);
                }

                // Runs synchronously on this thread; an unsuccessful status skips the body
                // handling and ends in the network check after the try block.
                Response response = getClient(WebCodeGetter.this).newCall(request).execute();
                if (response.isSuccessful()) {
                    String bodyString = null;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    ResponseBody responseBody = response.body();
                    String charset = null;
                    if (responseBody != null) {
                        // Only Brotli is decoded here: a "br" encoding wraps the raw stream before
                        // the bytes are copied.
                        String encoding = response.header("Content-Encoding", "");
                        InputStream in = responseBody.byteStream();
                        if ("br".equalsIgnoreCase(encoding)) {
                            in = new BrotliInputStream(in);
                        }
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                        }
                        // Everything after "charset=" in the Content-Type is taken, so "text/html;
                        // charset=gbk" yields "gbk".
                        MediaType contentType = responseBody.contentType();
                        if (contentType != null) {
                            Pattern compile = Pattern.compile("charset=(.*)");
                            Matcher matcher = compile.matcher(contentType.toString());
                            if (matcher.find()) {
                                charset = matcher.group(1);
                            }
                        }
                    }
                    // Without a header charset the bytes are decoded with the platform default and
                    // scanned for a page charset; in <meta charset="utf-8"> the lazy group stops
                    // at the quote and yields utf-8.
                    if (charset == null) {
                        bodyString = bos.toString();
                        Pattern compile = Pattern.compile("charset=\"?(.*?)[\\s>\"]");
                        Matcher matcher = compile.matcher(bodyString);
                        if (matcher.find()) {
                            charset = matcher.group(1);
                        }
                    }
                    // The bytes are decoded again with the found name; an unknown name throws and
                    // lands in the catch below.
                    if (charset != null) {
                        bodyString = bos.toString(charset);
                    }
                    bos.close();
                    // An empty body counts as a failure and is never cached.
                    if (TextUtils.isEmpty(bodyString)) {
                        if (!servedFromLocal) {
                            notifyFailure(info, new NullPointerException("webCode id empty"));
                        }
                        return;
                    }
                    // A page shorter than 3096 characters containing window.location.href = "...";
                    // is treated as a redirect; the greedy group runs to the last quote before the
                    // semicolon on that line.
                    Pattern compile = Pattern.compile("window\\.location\\.href\\s?=\\s?\"(.*)\"\\s?;");
                    Matcher matcher = compile.matcher(bodyString);
                    if (matcher.find() && bodyString.length() < 3096) {
                        String skipJs = matcher.group(1);
                        if (!skipJs.startsWith("http")) {
                            if (skipJs.startsWith("//")) {
                                skipJs = "http:" + skipJs;
                            } else {
                                // A path is resolved against the page's address: "/p" from its
                                // host, "p" from its folder.
                                skipJs = String.valueOf(request.url().resolve(skipJs));
                            }
                        }
                        new StringBuilder().append("getCode: skipJs=").append(skipJs);
                        // The follow-up request keeps the original headers and method, and a
                        // non-GET request reuses the original body.
                        Request.Builder builder1 = new Request.Builder();
                        builder1.headers(request.headers());
                        builder1.url(skipJs);
                        if (request.method().equalsIgnoreCase("get")) {
                            request = builder1.get().build();
                        } else {
                            request = builder1.post(Objects.requireNonNull(request.body())).build();
                        }
                        // The shared info is updated so the new thread uses the redirect target as
                        // its cache key and as the message of its events; this thread posts
                        // nothing more.
                        info.setUrl(skipJs);
                        info.setRequest(request);
                        new FetchThread(info).start();
                    } else {
                        // Every policy except NetReturn stores the network text, keyed by the id
                        // this run started with.
                        if (fetchPolicy != FetchPolicy.NetReturn) {
                            Context context = getContext(WebCodeGetter.this);
                            if (context != null) {
                                writeCache(context, requestId, bodyString);
                            }
                        }
                        if (!servedFromLocal) {
                            notifySuccess(info, bodyString, false);
                        }
                    }
                    // Returning here keeps a handled response out of the failure handling below.
                    return;
                }
            } catch (Throwable e) {
                // Interrupts, IO errors, charset errors and cache write errors all continue to the
                // network check below.
                new StringBuilder().append("run: ").append(requestId).append(" 获取失败");
            }
            // With a network available, a failed request deletes the cache entry and posts a
            // failure; without one, fallBackOrFail may answer from the cache; neither happens once
            // cached text was posted.
            boolean ok = NetworkUtils.isNetworkAvailable(getContext(WebCodeGetter.this));
            if (ok) {
                if (!servedFromLocal) {
                    deleteCache(getContext(WebCodeGetter.this), requestId);
                    notifyFailure(info, new NullPointerException("network is connected but get response failure"));
                }
                return;
            } else if (!servedFromLocal) {
                fallBackOrFail(requestId, new NullPointerException("response.isSuccessful() == false"));
            }
        }

        /**
         * Only NetReturn_LocalSave_FailLocalReturn and the two Local policies fall back to the
         * cache; an empty or missing entry posts the given exception.
         */
        public void fallBackOrFail(String requestId, Exception exception) {
            if (info.getFetchPolicy() != FetchPolicy.NetReturn
                    && info.getFetchPolicy() != FetchPolicy.NetReturn_LocalSave_FailLocalNotReturn) {
                String webCode = readCache(getContext(WebCodeGetter.this), requestId);
                if (!TextUtils.isEmpty(webCode)) {
                    notifySuccess(info, webCode, true);
                } else {
                    notifyFailure(info, exception);
                }
            } else {
                notifyFailure(info, exception);
            }
        }
    }

    /**
     * The id is turned into a path key by UrlHasher.buildPathKey and read from
     * cacheDir/"WebPageCode"+key; returns null without a context, without the file, or when
     * reading fails.
     */
    public static String readCache(Context mContext, String requestId) {
        if (mContext == null) return null;
        String webCodeText = null;
        requestId = UrlHasher.buildPathKey(requestId);
        File file = new File(mContext.getCacheDir(), "WebPageCode" + requestId);
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                // The buffer is sized by available() and filled with one read, then decoded with
                // the platform default charset that writeCache also uses.
                byte[] buf = new byte[in.available()];
                in.read(buf);
                webCodeText = new String(buf);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return webCodeText;
    }

    /**
     * Uses the same path as readCache; returns null without a context or when nothing is cached.
     */
    public static File cacheFile(Context mContext, String requestId) {
        if (mContext == null) return null;
        requestId = UrlHasher.buildPathKey(requestId);
        File file = new File(mContext.getCacheDir(), "WebPageCode" + requestId);
        return file.exists() ? file : null;
    }

    /**
     * Serializes the body into an okio Buffer and returns it as UTF-8 text; null when there is no
     * body or writing fails.
     */
    public static String readBody(RequestBody requestBody) {
        if (requestBody == null) {
            return null;
        }
        Buffer buffer = new Buffer();
        try {
            requestBody.writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * HTTP/1.1 only, no proxy, resolution through HttpDns, cookies kept by a PersistentCookieJar
     * backed by SharedPreferences; connect, read and write timeouts are 10, 15 and 10 seconds.
     */
    public void initClient() {
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        client = new OkHttpClient
                .Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .dns(HttpDns.getInstance(context))
                .cookieJar(cookieJar)
                .build();
    }

    public static String buildRequestKey(Request request) {
        String url = request.url().toString();
        JSONObject header = null;
        // Headers repeated under one name keep only the last value, since putOpt replaces the
        // earlier entry.
        for (final Pair<? extends String, ? extends String> next : request.headers()) {
            if (header == null) {
                header = new JSONObject();
            }
            try {
                header.putOpt(next.getFirst(), next.getSecond());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (header != null) {
            url = url + "&Header=" + header;
        }
        String s = readBody(request.body());
        if (!TextUtils.isEmpty(s)) {
            JSONObject postData = null;
            // Only a body that is braces from start to end counts as JSON; any other body is
            // stored as name/value pairs, where a pair without '=' gets "" and "a=b=c" keeps only
            // "b".
            if (s.matches("\\{.*\\}")) {
                s = "&JsonBody=" + s;
            } else {
                postData = new JSONObject();
                String[] split = AppBootstrap.splitIfContains(s, "&");
                for (String s1 : split) {
                    String[] split1 = s1.split("=");
                    try {
                        postData.putOpt(split1[0], split1.length == 1 ? "" : split1[1]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                s = "&PostBody=" + postData;
            }
            url += s;
        }
        // Only POST gets the prefix; any other method yields a plain key, which fetch would send
        // as GET.
        return request.method().equalsIgnoreCase("post") ? "POST:" + url : url;
    }

    /**
     * Delegates the decision to the platform's default HttpsURLConnection hostname verifier.
     */
    public static boolean allowAllHosts(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    public static Context getContext(WebCodeGetter getter) {
        return getter.context;
    }

    /**
     * The path key is expected to contain '/': its folders are created first, and without one
     * substring(0, -1) throws an exception that only FetchThread's catch handles.
     */
    public static void writeCache(Context context, String requestId, String bodyString) {
        requestId = UrlHasher.buildPathKey(requestId);
        int index = requestId.lastIndexOf("/");
        try {
            File dir = new File(context.getCacheDir(), "WebPageCode" + requestId.substring(0, index));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(context.getCacheDir(), "WebPageCode" + requestId);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream truncates any older entry; text is written with the platform
            // default charset.
            FileOutputStream out = new FileOutputStream(file);
            out.write(bodyString.getBytes());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the same path as readCache; a missing file is left alone.
     */
    public static void deleteCache(Context context, String requestId) {
        requestId = UrlHasher.buildPathKey(requestId);
        File file = new File(context.getCacheDir(), "WebPageCode" + requestId);
        if (file.exists()) {
            file.delete();
        }
    }

    public static OkHttpClient getClient(WebCodeGetter getter) {
        return getter.client;
    }

    /**
     * Copies the fields under the instance lock; the returned RequestInfo is what the thread uses,
     * so later calls changing the fields do not affect a started fetch.
     */
    public final RequestInfo createTask() {
        RequestInfo info = new RequestInfo();
        synchronized (this) {
            info.setRequestCode(requestTag);
            info.setUrl(url);
            info.setOwner(callback);
            info.setUserData(userData);
            info.setFetchPolicy(fetchPolicy);
            info.setRequest(request);
            info.setDelayMillis(delayMillis);
            return info;
        }
    }

    /**
     * Defaults to NetReturn_LocalSave_FailLocalReturn with no user data and no delay.
     */
    public void getWebCode(int requestCode, String url) {
        getWebCodeWithPolicy(requestCode, url, FetchPolicy.NetReturn_LocalSave_FailLocalReturn);
    }

    public void getWebCodeWithPolicy(int requestCode, String url, FetchPolicy fetchPolicy) {
        fetch(requestCode, url, fetchPolicy, null, 0);
    }

    public void fetch(int requestCode, String url, FetchPolicy fetchPolicy, Object data, int attempts) {
        // Stored before validation, so failure events report the URL, code and data as given.
        this.url = url;
        this.requestTag = requestCode;
        this.userData = data;
        this.delayMillis = attempts;
        this.fetchPolicy = fetchPolicy;
        if (TextUtils.isEmpty(url)) {
            notifyFailure(createTask(), new NullPointerException("url is null"));
            return;
        }
        if (url.contains("\\/")) {
            url = url.replaceAll("\\\\/", "/");
        }
        // "http" also covers https; a "POST:" key is sent as a POST.
        if (!url.startsWith("http") && !url.startsWith("POST:")) {
            notifyFailure(createTask(), new IllegalArgumentException(("url should be start with http or POST:")));
            return;
        }
        new StringBuilder().append("getWebCode: ").append(url);
        Request.Builder builder = new Request.Builder();
        try {
            if (url.startsWith("POST:")) {
                String postJson = null;
                String formData = null;
                if (url.matches(".*PostBody=\\{.*?\\}.*")) {
                    Pattern post = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))");
                    Matcher matcher = post.matcher(url);
                    if (matcher.find()) {
                        String group = matcher.group(1);
                        formData = matcher.group(2);
                        url = url.replace(group, "");
                    }
                }
                if (url.matches(".*JsonBody=\\{.*?\\}.*")) {
                    Pattern post = Pattern.compile("(\\??&?JsonBody=(\\{.*?\\}))");
                    Matcher matcher = post.matcher(url);
                    if (matcher.find()) {
                        String group = matcher.group(1);
                        postJson = matcher.group(2);
                        url = url.replace(group, "");
                    }
                }
                // When both bodies are present the form body, set later, replaces the JSON body.
                RequestBody body = null;
                if (postJson != null) {
                    MediaType mediaType = CookieUtils.JSON_MEDIA_TYPE;
                    body = RequestBody.create(postJson, mediaType);
                }
                if (formData != null) {
                    FormBody.Builder clientBuild = new FormBody.Builder();
                    CookieUtils.addJsonForm(formData, clientBuild);
                    body = clientBuild.build();
                }
                // An empty form body is used because a POST request needs a body.
                if (body == null) body = new FormBody.Builder().build();
                // substring(5) removes the five characters of "POST:".
                String postUrl = url.substring(5);
                buildRequest(postUrl, builder);
                builder.post(body);
            } else {
                buildRequest(url, builder);
                builder.get();
            }
        } catch (Exception e) {
            notifyFailure(createTask(), new IllegalArgumentException((url + " 构建请求过程失败，url可能格式不正确！")));
            return;
        }
        // The request is stored before createTask so the snapshot carries it.
        this.request = builder.build();
        RequestInfo task = createTask();
        new FetchThread(task).start();
    }

    public void getWebCodeWithData(int requestCode, String url, Object data) {
        fetch(requestCode, url, FetchPolicy.NetReturn_LocalSave_FailLocalReturn, data, 0);
    }

    /**
     * The cache key is derived with buildRequestKey, so a prebuilt Request shares its cache entry
     * with the equivalent string URL; no URL check is made here.
     */
    public void fetchRequest(int requestCode, Request request, FetchPolicy retPolicy, Object data, int attempts) {
        this.requestTag = requestCode;
        this.url = buildRequestKey(request);
        this.userData = data;
        this.fetchPolicy = retPolicy;
        this.request = request;
        this.delayMillis = attempts;
        RequestInfo task = createTask();
        new FetchThread(task).start();
    }

    public void getWebCodeFromRequest(int requestCode, Request request, Object data) {
        fetchRequest(requestCode, request, FetchPolicy.NetReturn_LocalSave_FailLocalReturn, data, 0);
    }

    public void getWebCodeFromUrl(String url) {
        this.getWebCode(0, url);
    }

    public void getWebCodeWithPolicyAndData(String url, FetchPolicy fetchPolicy, Object data) {
        this.fetch(0, url, fetchPolicy, data, 0);
    }

    public void getWebCodeFromUrlWithPolicy(String url, FetchPolicy fetchPolicy) {
        fetch(0, url, fetchPolicy, null, 0);
    }

    /**
     * Cookies saved per origin in the "cookies" preferences are sent in addition to those in the
     * client's cookie jar.
     */
    public void addCookieHeader(String url, Request.Builder builder) {
        if (context == null) return;
        String host = CookieUtils.extractOrigin(url);
        String cookie = XmlPreferences.open(context, "cookies").getString(host, "");
        if (!TextUtils.isEmpty(cookie)) {
            builder.addHeader("Cookie", cookie);
        }
    }

    public void buildRequest(String url, Request.Builder requestBuilder) {
        // {Cookie} is replaced first because its closing brace would end the lazy header match too
        // early; when a Header block is present, the stored cookies are not added.
        if (url.matches(".*Header=\\{.*?\\}.*")) {
            url = url.replaceAll("\\{Cookie\\}", "@Cookie@");
            Pattern pc = Pattern.compile("(\\??&?Header=(\\{.*?\\}))");
            Matcher matcher = pc.matcher(url);
            if (matcher.find()) {
                String header = matcher.group(1);
                url = url.replace(header, "");
                CookieUtils.addJsonHeaders(matcher.group(2), requestBuilder);
            }
        } else {
            addCookieHeader(url, requestBuilder);
        }
        // The URL is set only after the Header block has been removed from it.
        requestBuilder.url(url);
    }

    /**
     * The event carries the URL as message, the owner as tag, plus the request code and user data.
     */
    public void notifyFailure(RequestInfo info, Exception e) {
        new StringBuilder().append("webCodeFailure ").append(info.getUrl()).append(" ").append(e);
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setError(e);
        errorInfo.setMessage(info.getUrl());
        errorInfo.setTag(info.getOwner());
        errorInfo.setCode(info.getRequestCode());
        errorInfo.setData(info.getUserData());
        EventBus.getDefault().post(errorInfo);
    }

    /**
     * The success field of the event holds fromLocal: true for cached text, false for text just
     * fetched.
     */
    public void notifySuccess(RequestInfo info, String bodyString, boolean fromLocal) {
        new StringBuilder().append("webCodeSuccess ").append(info.getUrl());
        ResultInfo information = new ResultInfo();
        information.setSource(bodyString);
        information.setMessage(info.getUrl());
        information.setCode(info.getRequestCode());
        information.setTag(info.getOwner());
        information.setData(info.getUserData());
        information.setSuccess(fromLocal);
        EventBus.getDefault().post(information);
    }
}
