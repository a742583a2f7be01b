/*
 * Runs on its own thread to decide whether a URL points to an m3u8, mp4, flv or avi resource, and
 * reports the answer to a DetectCallback. run calls detectType. detectType first tries the URL's
 * extension and then a plain suffix. Only after that does it strip inline Header=, PostBody= and
 * JsonBody= parameters, send a GET or POST, and match the response's content type or
 * content-disposition header against the MimeRule list. The running flag, cleared by interrupt,
 * gates every callback, so a stopped detector reports nothing.
 */
package ZenneLio;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import app.ads.CookieUtils;

import app.download.item.MimeRule;

import app.dns.HttpDns;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import kotlin.Pair;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTypeDetector extends Thread {
    public final String tag = "VideoTypeGetter";
    /**
     * Rule order decides ties: m3u8 is checked first, so a text/plain response counts as m3u8, and
     * application/octet-stream counts as mp4.
     */
    public final ArrayList<MimeRule> videoTypes = new ArrayList<>();
    public final String url;
    public Map headers;
    public final DetectCallback callback;
    /**
     * Set at construction and cleared by interrupt; it is checked before each callback, so results
     * that arrive after a stop are dropped.
     */
    public boolean running;
    public final OkHttpClient client;

    public VideoTypeDetector(String url, Map<String, String> headers, DetectCallback callback) {
        this(url, headers, callback, null);
    }

    public VideoTypeDetector(String url, Map<String, String> headers, DetectCallback callback, Context context) {
        this.url = url;
        this.headers = headers;
        this.callback = callback;
        running = true;
        // Forces HTTP/1.1, bypasses any system proxy, resolves hosts through HttpDns, and limits
        // connect and read waits to 10 and 15 seconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .hostnameVerifier(VideoTypeDetector::verifyHostname)
                .dns(HttpDns.getInstance(null));
        // Without a Context, OkHttp's default jar applies, so cookies are neither sent nor kept.
        if (null != context) {
            builder.cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context)));
        }
        client = builder.build();
        /*init filters*/
        videoTypes.add(new MimeRule("m3u8", new String[]{
                "application/vnd.apple.mpegurl",
                "application/mpegurl",
                "application/x-mpegurl",
                "audio/mpegurl",
                "audio/x-mpegurl",
                "text/plain"
        }));
        videoTypes.add(new MimeRule("mp4", new String[]{
                "video/mp4",
                "application/mp4",
                "video/h264",
                "video/mpeg4",
                "application/octet-stream",
                "binary/octet-stream"
        }));
        videoTypes.add(new MimeRule("flv", new String[]{"video/x-flv"}));
        videoTypes.add(new MimeRule("avi", new String[]{"video/avi", "video/x-msvideo"}));
    }

    /**
     * A case-sensitive substring test that accepts only all-lower or all-upper forms, checked in
     * this order: "v.Mp4" gives null, and "a.m3u8?f=.mp4" gives m3u8.
     */
    public static String getVideoFormat(String url) {
        if (url.contains(".m3u8") || url.contains(".M3U8"))
            return "m3u8";
        else if (url.contains(".mp4") || url.contains(".MP4"))
            return "mp4";
        else if (url.contains(".avi") || url.contains(".AVI"))
            return "avi";
        else if (url.contains(".flv") || url.contains(".FLV"))
            return "flv";
        else
            return null;
    }

    public static boolean verifyHostname(String hostName, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        running = false;
        videoTypes.clear();
        client.cache();
    }

    /**
     * Returns false only when the URL has an unmatched extension other than php, before any
     * network call. Every other path returns true, after calling back while running, or throws on
     * an I/O error or bad inline JSON.
     */
    public final boolean detectType(String url) throws IOException, JSONException {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(extension)) {
            extension = extension.toLowerCase();
            for (MimeRule rule : videoTypes) {
                if (extension.equals(rule.getExtension())) {
                    if (running)
                        callback.onDetected(new DetectResult(url, rule.getExtension(), headers, null));
                    return true;
                }
            }
            // php is the only extension that falls through to the request below; any other
            // unmatched extension ends detection here.
            if (!extension.equals("php"))
                return false;
        }

        if (!url.matches(".*http.*http.*")) {
            for (MimeRule rule : videoTypes) {
                if (url.endsWith(rule.getExtension())) {
                    if (running)
                        callback.onDetected(new DetectResult(url, rule.getExtension(), headers, null));
                    return true;
                }
            }
        }

        if (url.matches(".*Header=\\{.*?\\}.*")) {
            // Group 1 includes an optional leading ? or &, so the whole parameter is cut from the
            // URL; group 2 is the JSON object up to the first closing brace.
            Pattern pattern = Pattern.compile("(\\??&?Header=(\\{.*?\\}))");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                url = url.replace(matcher.group(1), "");
                // The parsed headers replace the constructor's map entirely, and they are what the
                // results below carry.
                headers = new HashMap();
                JSONObject json = new JSONObject(matcher.group(2));
                for (Iterator it = json.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    String value = json.getString(key);
                    headers.put(key, value);
                }
            }
        }

        String jsonPost = null;
        String formData = null;
        boolean isPost = false;
        if (url.startsWith("POST:")) {
            isPost = true;
            url = url.substring(5);
            if (url.matches(".*PostBody=\\{.*?\\}.*")) {
                Pattern pattern = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))");
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    formData = matcher.group(2);
                    url = url.replace(matcher.group(1), "");
                }
            }
            if (url.matches(".*JsonBody=\\{.*?\\}.*")) {
                Pattern pattern = Pattern.compile("(\\??&?JsonBody=(\\{.*?\\}))");
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    jsonPost = matcher.group(2);
                    url = url.replace(matcher.group(1), "");
                }
            }
        }

        Request.Builder builder = new Request.Builder();
        if (isPost) {
            RequestBody requestBody = null;
            if (jsonPost != null)
                requestBody = RequestBody.create(jsonPost, CookieUtils.JSON_MEDIA_TYPE);
            // When both PostBody and JsonBody are present, this form body replaces the JSON one.
            if (formData != null) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                CookieUtils.addJsonForm(formData, formBuilder);
                requestBody = formBuilder.build();
            }
            // A POST without either parameter still sends an empty form, since OkHttp's post needs
            // a body.
            if (requestBody == null)
                requestBody = new FormBody.Builder().build();
            builder.url(url).post(requestBody);
        } else
            builder.url(url).get();
        if (headers != null) {
            for (Object o : headers.entrySet()) {
                Map.Entry header = (Map.Entry) o;
                builder.addHeader((String) header.getKey(), (String) header.getValue());
            }
        }

        Request request = builder.build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            MediaType contentType = body == null ? null : body.contentType();
            if (contentType != null) {
                String mime = contentType.toString().toLowerCase();
                url = response.request().url().toString();//有跳转
                for (MimeRule mimeRule : videoTypes) {
                    for (String type : mimeRule.getMimeTypes()) {
                        // Matches on equality, or on containment when the type also declares
                        // UTF-8: "text/plain; charset=utf-8" yields m3u8, while "video/mp4;
                        // codecs=x" matches nothing.
                        if (mime.equals(type) || (mime.contains(type) && mime.contains("charset=utf-8"))) {
                            // The open response passes to the callback, which then owns it; once
                            // stopped, it is closed here instead.
                            if (running)
                                callback.onDetected(new DetectResult(url, mimeRule.getExtension(), headers, response));
                            else
                                response.close();
                            return true;
                        }
                    }
                }
            }
            // Fallback when the content type is missing or unmatched: a value such as "attachment;
            // filename=v.flv" is typed by the first rule whose extension it contains.
            for (Pair<? extends String, ? extends String> pair : response.headers()) {
                if (pair.getFirst().equalsIgnoreCase("content-disposition")) {
                    for (MimeRule rule : videoTypes) {
                        if (pair.getSecond().contains(rule.getExtension())) {
                            if (running)
                                callback.onDetected(new DetectResult(url, rule.getExtension(), headers, response));
                            else
                                response.close();
                            return true;
                        }
                    }
                }
            }
        }
        // Reached on a non-2xx status or when neither check matched; it still returns true, so run
        // does not report a second failure.
        response.close();
        if (running)
            callback.onFailure("无法判断视频类型！");
        return true;
    }

    @Override
    public void run() {
        super.run();
        boolean none;
        try {
            none = detectType(url);
        } catch (Exception e) {
            e.printStackTrace();
            none = true;
            if (running)
                callback.onFailure("判断失败！");
        }
        if (!none && running)
            callback.onFailure("无法判断视频类型！");
        // Clears running and the rule list, so this detector reports nothing further.
        interrupt();
    }
}
