/*
 * Runs worker threads that take UrlTask entries from a shared blocking queue and decide whether
 * each URL points at media covered by mimeRules. A worker tries the cheap checks first: the URL's
 * file extension, then how the URL ends. Only if both fail does it issue a GET through one shared
 * OkHttpClient and inspect the Content-Type and Content-Disposition headers. On a match it clears
 * the queue and posts a SniffEvent, stamped with the task's timestamp, to the default EventBus.
 * Every worker reads the volatile running flag, and startWorkers interrupts the old workers before
 * it replaces them.
 */
package app.download.item;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.Pair;

import app.dns.HttpDns;
import org.greenrobot.eventbus.EventBus;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MediaSniffer {

    public final String tag = "SnifferTool";
    /**
     * Shared with every SniffWorker. A worker clears it on each match, so any tasks still pending
     * are dropped.
     */
    public final LinkedBlockingQueue queue;
    public final Object host;
    /**
     * Rules are scanned in insertion order (m3u8, mp4, flv, avi), so the first rule that matches
     * wins.
     */
    public final ArrayList mimeRules;
    public final OkHttpClient client;

    /**
     * Volatile so that workers see a setRunning call made from another thread without locking.
     */
    public volatile boolean running;
    /**
     * startWorkers replaces this list rather than clearing it.
     */
    public ArrayList threads = new ArrayList();

    public static boolean isRunning(MediaSniffer sniffer) {
        return sniffer.running;
    }

    public static boolean verifyHostname(String hostname, SSLSession session) {
        return true;
    }

    public static ArrayList getMimeRules(MediaSniffer sniffer) {
        return sniffer.mimeRules;
    }

    public static Object getHost(MediaSniffer sniffer) {
        return sniffer.host;
    }

    public static OkHttpClient getClient(MediaSniffer sniffer) {
        return sniffer.client;
    }

    /**
     * Returns the first X509TrustManager from the platform's default factory. Passing a null
     * KeyStore makes the factory use the system's default CA store. Checked exceptions are
     * rethrown as RuntimeException, and IllegalStateException is thrown if no X509 manager exists.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    public MediaSniffer(Context context, Object host, LinkedBlockingQueue<UrlTask> queue) {
        this.mimeRules = new ArrayList();
        this.host = host;
        this.queue = queue;
        // The same manager is given both to the SSLContext and to sslSocketFactory, so OkHttp gets
        // a matching pair.
        final X509TrustManager trustManager = platformTrustManager();
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException(e);
        }
        // Cookies persist in SharedPreferences through the given Context, so every sniff request
        // shares them and they survive restarts.
        PersistentCookieJar jar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        // Forces HTTP/1.1, bypasses any system proxy, sets a 10-second connect timeout and routes
        // name lookups through HttpDns.getInstance(null).
        this.client = new OkHttpClient.Builder().protocols(Collections.singletonList(Protocol.HTTP_1_1)).retryOnConnectionFailure(true).proxy(Proxy.NO_PROXY).
                connectTimeout(10, TimeUnit.SECONDS).
                sslSocketFactory(sslContext.getSocketFactory(), trustManager).
                hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).
                dns(HttpDns.getInstance(null)).cookieJar(jar).build();
        // When a match comes from the extension, URL ending or Content-Disposition, the rule's
        // first MIME type is the one reported. The mp4 rule also lists both octet-stream types, so
        // a generic binary Content-Type is reported as mp4.
        this.mimeRules.add(new MimeRule("m3u8", new String[]{"application/vnd.apple.mpegurl", "application/mpegurl", "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl"}));
        this.mimeRules.add(new MimeRule("mp4", new String[]{"video/mp4", "application/mp4", "video/h264", "video/mpeg4", "application/octet-stream", "binary/octet-stream"}));
        this.mimeRules.add(new MimeRule("flv", new String[]{"video/x-flv"}));
        this.mimeRules.add(new MimeRule("avi", new String[]{"video/avi", "video/x-msvideo"}));
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void start() {
        // Starts four workers.
        startWorkers(4);
    }

    /**
     * Interrupts the current workers, then creates and starts count new ones that share the same
     * queue. A count of zero leaves no workers.
     */
    public void startWorkers(int count) {
        stopWorkers();
        this.threads = new ArrayList();
        for (int i = 0; i < count; i++) {
            SniffWorker worker = new SniffWorker(this.queue);
            this.threads.add(worker);
        }
        Iterator it = this.threads.iterator();
        while (it.hasNext()) {
            Thread th = (Thread) it.next();
            try {
                th.start();
            } catch (IllegalThreadStateException e) {
                // Start fails only if the thread was already started; the failure is ignored and
                // the loop moves on.
                new StringBuilder().append("thread can't start with").append(th.getId());
            }
        }
    }

    /**
     * Only sends interrupts: it neither waits for the threads to end nor removes them from the
     * list.
     */
    public void stopWorkers() {
        Iterator it = this.threads.iterator();
        while (it.hasNext()) {
            try {
                ((Thread) it.next()).interrupt();
            } catch (Exception ignored) {
            }
        }
    }

    public class SniffWorker extends Thread {
        public final LinkedBlockingQueue queue;

        public SniffWorker(LinkedBlockingQueue queue) {
            this.queue = queue;
        }

        /**
         * Every path that finds a match posts exactly one event and returns, so later checks never
         * run. The request path runs only when the extension is absent, is php, or the URL ending
         * matched nothing.
         */
        public final void sniff(UrlTask task) {
            // set once the response is handed to a task, which then owns it and must get it open
            boolean responseUsed = false;
            String url = task.getUrl();
            // Copied into a new HashMap, so a null header map throws here, outside the try. Run's
            // catch then ends this worker.
            Map<String, String> headers = new HashMap<>(task.getHeaders());
            long timestamp = task.getTimestamp();
            String videoType = MimeTypeMap.getFileExtensionFromUrl(url);
            new StringBuilder().append("MimeTypeMap videoType=").append(videoType).append(" url=").append(url);
            if (!TextUtils.isEmpty(videoType)) {
                String lowerCase = videoType.toLowerCase();
                Iterator it = MediaSniffer.this.mimeRules.iterator();
                while (it.hasNext()) {
                    MimeRule mimeConfig = (MimeRule) it.next();
                    if (lowerCase.equals(mimeConfig.getExtension())) {
                        this.queue.clear();
                        scheduleTask(new SniffEvent(host, mimeConfig.getMimeTypes()[0], mimeConfig.getExtension(), url, headers), timestamp);
                        return;
                    }
                }
                // A known extension other than php that fits no rule ends the sniff without any
                // request.
                if (!lowerCase.equals("php")) {
                    return;
                }
            }
            if (!url.matches(".*http.*http.*")) {
                Iterator it2 = MediaSniffer.this.mimeRules.iterator();
                while (it2.hasNext()) {
                    MimeRule mimeConfig2 = (MimeRule) it2.next();
                    // Checks the raw URL including any query, so a URL ending in .mp4?x=1 does not
                    // match here.
                    if (url.endsWith("." + mimeConfig2.getExtension())) {
                        this.queue.clear();
                        scheduleTask(new SniffEvent(host, mimeConfig2.getMimeTypes()[0], mimeConfig2.getExtension(), url, headers), timestamp);
                        return;
                    }
                }
            }
            try {
                Request.Builder builder = new Request.Builder().get().url(url);
                // addHeader appends rather than replaces, so headers already supplied by OkHttp
                // are kept alongside these.
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.addHeader((String) header.getKey(), (String) header.getValue());
                }
                // Blocks this worker until the response headers arrive; I/O failures fall to the
                // outer catch.
                Response response = client.newCall(builder.build()).execute();
                try {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            MediaType callMimeType = body.contentType();
                            if (callMimeType != null) {
                                // Keeps the parameters, e.g. application/vnd.apple.mpegurl;
                                // charset=utf-8.
                                String mimeType = callMimeType.toString().toLowerCase();
                                new StringBuilder().append("URLConnection mime=").append(mimeType).append(" url=").append(url);
                                Iterator it3 = MediaSniffer.this.mimeRules.iterator();
                                while (true) {
                                    if (!it3.hasNext()) {
                                        break;
                                    }
                                    MimeRule mimeConfig3 = (MimeRule) it3.next();
                                    String[] mimeTypes = mimeConfig3.getMimeTypes();
                                    int length = mimeTypes.length;
                                    int i = 0;
                                    while (true) {
                                        if (i >= length) {
                                            break;
                                        }
                                        String type2 = mimeTypes[i];
                                        // Matches on exact equality, or when the header contains
                                        // the type and also charset=utf-8. Trace: "video/mp4;
                                        // charset=utf-8" matches mp4, while "video/mp4;
                                        // charset=iso-8859-1" matches nothing.
                                        if (mimeType.equals(type2) || (mimeType.contains(type2) && mimeType.contains("charset=utf-8"))) {
                                            this.queue.clear();
                                            // Unlike the other paths, this event reports the
                                            // matched type2 rather than the rule's first type. It
                                            // is posted directly instead of through scheduleTask,
                                            // so the request id is set by hand.
                                            SniffEvent merge = new SniffEvent(host, type2, mimeConfig3.getExtension(), url, headers);
                                            merge.setRequestId(timestamp);
                                            merge.setBody(response);
                                            responseUsed = true;
                                            EventBus.getDefault().post(merge);
                                            return;
                                        }
                                        i++;
                                    }
                                }
                            }
                            // Reached when Content-Type is absent or matched no rule. The header
                            // name is compared case-insensitively, but the extension is a plain
                            // substring test, so any value containing "mp4" matches that rule.
                            Iterator<Pair<String, String>> it4 = response.headers().iterator();
                            while (true) {
                                if (it4.hasNext()) {
                                    Pair<String, String> header2 = it4.next();
                                    if (header2.getFirst().equalsIgnoreCase("content-disposition")) {
                                        Iterator it5 = MediaSniffer.this.mimeRules.iterator();
                                        while (it5.hasNext()) {
                                            MimeRule mimeConfig4 = (MimeRule) it5.next();
                                            if (header2.getSecond().contains(mimeConfig4.getExtension())) {
                                                this.queue.clear();
                                                scheduleTask(new SniffEvent(host, mimeConfig4.getMimeTypes()[0], mimeConfig4.getExtension(), url, headers), timestamp);
                                                try {
                                                    // The body is not needed on this path, so the
                                                    // response is closed; errors on close are ignored.
                                                    response.close();
                                                    return;
                                                } catch (Exception unused) {
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (responseUsed) {
                                        return;
                                    }
                                    try {
                                        response.close();
                                        return;
                                    } catch (Exception unused) {
                                        return;
                                    }
                                }
                            }
                        } else if (responseUsed) {
                            return;
                        } else {
                            try {
                                response.close();
                                return;
                            } catch (Exception unused2) {
                                return;
                            }
                        }
                    } else if (responseUsed) {
                        return;
                    } else {
                        try {
                            response.close();
                            return;
                        } catch (Exception unused3) {
                            return;
                        }
                    }
                } catch (Throwable failure) {
                    if (!responseUsed) {
                        try {
                            response.close();
                        } catch (Exception unused4) {
                        }
                    }
                    throw failure;
                }
            } catch (Throwable cause) {
                new StringBuilder().append("Sniffer IOException").append(cause.getMessage());
            }
        }

        /**
         * Sets the event's request id to the timestamp of the UrlTask that produced it, then posts
         * it.
         */
        public final void scheduleTask(SniffEvent task, long timestamp) {
            task.setRequestId(timestamp);
            EventBus.getDefault().post(task);
        }

        @Override
        public void run() {
            super.run();
            // Loops until interrupted. While running is true it only sleeps in one-second steps;
            // while false it blocks on take. An interrupt during take or any exception from sniff
            // ends the worker. An interrupt during sleep restores the flag so the loop exits.
            while (!Thread.currentThread().isInterrupted()) {
                if (MediaSniffer.this.running) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                } else {
                    try {
                        sniff((UrlTask) this.queue.take());
                    } catch (Exception unused) {
                        return;
                    }
                }
            }
        }
    }
}
