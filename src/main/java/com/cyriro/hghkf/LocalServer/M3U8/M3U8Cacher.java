/*
 * Caches an HLS stream into a local folder so a player can read it from disk. The run path
 * resolves a master playlist to its highest-bandwidth variant and fetches the media playlist. It
 * can strip ad segments, downloads the first encryption key, renames every segment URI to a local
 * name, and writes local.m3u8. A queue of TsInfo, built from a start time or a segment name, is
 * drained by several DownloadTread workers. Counters they share are guarded by the outer
 * instance's monitor, and from them come one onReady call once the leading segments finish and
 * onFinish once every worker finds the queue empty.
 */
package com.cyriro.hghkf.LocalServer.M3U8;

import app.config.ObjectCallback;

import app.json.SubscribeManager;

import app.prefs.XmlPreferences;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import app.ads.ObjectUtils;
import app.ads.CookieUtils;

import app.searcher.AppBootstrap;

import app.dns.HttpDns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyriro.hghkf.LocalServer.DownloadListener;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.Proxy;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be launched through start(), which loads the site ad rules before the thread body runs;
 * run() itself does the preparation and then spawns the worker threads.
 */
public class M3U8Cacher extends Thread {//多线程下载
    /**
     * Without MULTILINE the "$" means end of input, so each match runs from one discontinuity tag
     * up to the next one, and the last block runs to the end of the playlist.
     */
    private static final Pattern REGEX_X_DISCONTINUITY = Pattern.compile("#EXT-X-DISCONTINUITY[\\s\\S]*?(?=#EXT-X-DISCONTINUITY|$)");
    private static final String TAG_MEDIA_DURATION = "#EXTINF";
    /**
     * Captures the duration digits after "#EXTINF:"; clearTime sums these per block.
     */
    private static final Pattern REGEX_MEDIA_DURATION = Pattern.compile("#EXTINF:([\\d\\.]+)\\b");
    private static final String TAG_ENDLIST = "#EXT-X-ENDLIST";
    private static final String TAG ="M3U8Cacher: ";
    private final String savePath;
    /**
     * Must be set before run(), which sizes the worker array from it; finish detection compares
     * finishThreadCount against it.
     */
    private int threadCount=4;
    /**
     * Counts flagged leading segments finished since the last run or seek; onReady fires when it
     * reaches onNotifyCount.
     */
    private int firstTaskFinishedCount =0;//第一段视频下载完成数
    /**
     * Number of workers that saw an empty queue and counted themselves idle; a worker uncounts
     * itself when new work appears, so equality with threadCount means all are idle.
     */
    private int finishThreadCount=0;//执行完成线程数
    /**
     * How many leading queue entries get the first-task flag; with the default 1, onReady fires as
     * soon as the first queued segment is done.
     */
    private int onNotifyCount =1;//设置第一段视频通知播放
    private LinkedBlockingQueue<TsInfo> tsQueue;//待下载的TS段列表
    /**
     * Lets onReady fire once; cleared after it fires, and set again by run() or by a seek that
     * asks for notification.
     */
    private boolean callOnReady=true;
    private JSONObject videoManagerJsonObject;
    private String adRegex,adDouble;
    private Map<String, String> header;
    /**
     * Workers spin at the top of their loop while this is set; a segment already streaming runs on
     * to its end.
     */
    private volatile boolean isWait=false;
    /**
     * When set, a worker that drains the queue refills it from time 0 instead of finishing, so
     * segments with no file yet are fetched again.
     */
    private boolean checkIntegrity=false;
    /**
     * Shared across workers: set once any worker reaches its fourth empty pass, after which empty
     * queues end the download; a refilled queue clears it.
     */
    private boolean checkIntegrityState =false;
    /**
     * When set, idle workers poll every two seconds instead of exiting, and neither onFinish nor
     * the progress timer runs.
     */
    private boolean spinWhenFinish = false;

    public void needCheckIntegrity(boolean need){
        checkIntegrity =need;
    }

    public void setSpinWhenFinish(boolean spin){
        spinWhenFinish = spin;
    }

    /**
     * Substring match against every worker's current segment name; needs the worker array, so it
     * is only usable after run() has spawned the workers.
     */
    public boolean theTsIsDownloading(String name) {
        for (DownloadTread downloadTread : threads) {
            if (downloadTread.currentTaskName.contains(name))
                return true;
        }
        return false;
    }

    /**
     * One download worker; its public fields expose the segment it is on, for getCurrentTime and
     * theTsIsDownloading.
     */
    public class DownloadTread extends Thread{
        /**
         * Volatile because other threads read it through theTsIsDownloading; cleared after every
         * segment.
         */
        public volatile String currentTaskName = "";
        public String currentTaskUrl;
        /**
         * Time value of the current segment in ms; getCurrentTime takes the minimum across
         * workers.
         */
        public long currentTaskTime;
        /**
         * Stop flag set by stopCache, checked at the loop top and between chunks of a download.
         */
        public volatile boolean isInterrupted=false;

        /**
         * True while this worker is included in finishThreadCount, so it is counted once and
         * uncounted when the queue refills.
         */
        private boolean downloadTaskFinish=false;
        private boolean isMaxPriority=false;
        /**
         * Consecutive empty-queue passes of this worker during an integrity check.
         */
        private int checkIntegrityCount =0;

        private DownloadTread() {
        }

        @Override
        public void run() {
            while (!isInterrupted){
                // No sleep here: a paused worker keeps looping on the flag.
                if(isWait)
                    continue;
                if(tsQueue==null)
                    return;
                if(tsQueue.isEmpty()) {
                    // Already counted as finished: either exit or, when spinning, sleep and poll
                    // again.
                    if (downloadTaskFinish) {
                        if (!spinWhenFinish) {
                            return;
                        } else {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ignored) {

                            }
                            continue;
                        }
                    } else {
                        if (!checkIntegrity || checkIntegrityState) {
                            boolean allFinished;
                            synchronized (M3U8Cacher.this) {
                                // The increment and comparison share one lock, so only the worker
                                // whose increment brings the count to threadCount sees true.
                                allFinished = ++finishThreadCount == threadCount;
                            }
                            downloadFinish = true;
                            checkIntegrityCount = 0;
                            downloadTaskFinish = true;
                            // Because only the last worker gets allFinished, onFinish(true) fires
                            // once per full drain, and the progress timer stops with it.
                            if (!spinWhenFinish && allFinished && downloadListener != null) {//所有线程下载完成
                                downloadListener.onFinish(true);
                                stopProgressTimer();
                            }
                            continue;
                        } else {
                            // After four empty passes of one worker the shared state flag flips,
                            // and on its next empty pass any worker finishes instead of refilling.
                            if (++this.checkIntegrityCount == 4) {
                                checkIntegrityState = true;
                            }
                            // Refills the queue with every segment without a new onReady; finished
                            // segments are skipped below because their file exists without a
                            // marker.
                            seekTo(0,false);//检查是否有视频段获取为空
                        }
                    }
                } else {
                    // Work appeared again after this worker counted itself idle, so it leaves the
                    // idle count and the integrity check restarts.
                    if(downloadTaskFinish){//首次循环跳过
                        downloadTaskFinish = false;//重置标记
                        synchronized (M3U8Cacher.this) {
                            finishThreadCount--;
                        }
                        checkIntegrityState =false;
                    }
                }
                TsInfo tsInfo=null;
                try {
                    // Other workers may have emptied the queue since the isEmpty check: then the
                    // loop goes back to its top, where this thread counts itself finished.
                    tsInfo = tsQueue.poll();
                    if (tsInfo == null)
                        continue;
                    // Leading segments run at maximum thread priority until finishCurrent resets
                    // it.
                    if (tsInfo.isFirstTask()) {//第一段视频,提升其下载优先级
                        setPriority(MAX_PRIORITY);
                        isMaxPriority = true;
                    }
                    currentTaskTime = tsInfo.getTime();
                    currentTaskName = tsInfo.getSaveName();
                    currentTaskUrl = tsInfo.getUrl();
                    // The ".son" marker holds the byte count written so far as a 4-byte int; while
                    // it exists the segment is partial.
                    File l=new File(savePath, currentTaskName+".son");
                    File f=new File(savePath, currentTaskName);
                    RandomAccessFile downloadPosFile=null;
                    int startPos=0;
                    // Three cases: file and marker present resume from the stored offset; file
                    // without marker counts as done and is skipped (the finally block still runs);
                    // no file starts at byte 0.
                    if(f.exists()) {
                        if (l.exists()) {
                            try (RandomAccessFile posReader = new RandomAccessFile(l,"r")) {
                                // A marker shorter than 4 bytes holds no offset, so the download
                                // starts over.
                                startPos = posReader.length() >= 4 ? posReader.readInt() : 0;
                            }
                        }else {
                            continue;
                        }
                    }


                    Request.Builder builder = new Request.Builder().get();
                    builder.url(getRealUrlLink(m3u8BaseUrl,currentTaskUrl));
                    // Asks only for the remaining bytes, e.g. a stored offset of 524288 sends
                    // "bytes=524288-".
                    builder.addHeader("Range", "bytes=" + startPos + "-");
                    addHeader(builder);
                    Response response = client.newCall(builder.build()).execute();
                    if (response.isSuccessful()) {
                        if(downloadPosFile==null)
                            downloadPosFile=new RandomAccessFile(l,"rwd");
                        InputStream inputStream = response.body().byteStream();
                        RandomAccessFile tsPosFile=new RandomAccessFile(f,"rwd");
                        // A server that ignores Range sends the whole segment, written from its start.
                        if (response.code() != 206) startPos = 0;
                        boolean stopped = false;
                        try {
                            // On resume, data is written after the bytes already on disk.
                            tsPosFile.seek(startPos);
                            byte[] bytes = new byte[1024*1024];
                            int len;
                            while ((len = inputStream.read(bytes)) >= 0) {
                                if(isInterrupted) {//停止任务
                                    stopped = true;
                                    break;
                                }
                                // The running total is stored at the start of the marker for each
                                // chunk, keeping the resume point current.
                                startPos+=len;
                                downloadPosFile.seek(0);
                                downloadPosFile.writeInt(startPos);
                                tsPosFile.write(bytes, 0, len);
                            }
                        } finally {
                            inputStream.close();
                            tsPosFile.close();
                            downloadPosFile.close();
                        }
                        // The marker goes only after the whole body was read; a stop leaves it so
                        // the segment resumes later.
                        if (!stopped) l.delete();
                    } else {//串流放失败，跳过碎片
                        response.close();
                        // A failed response leaves an empty file with no marker, which later
                        // passes treat as complete, so the segment is skipped for good.
                        new File(savePath, currentTaskName).createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, failure and skip alike; returns at once when no segment
                    // was taken.
                    finishCurrent(tsInfo);
                    // The segment is no longer downloading, so a player waiting on it goes on.
                    currentTaskName = "";
                }
            }
        }

        /**
         * Called after every taken segment, whatever its outcome, so a failed or skipped leading
         * segment still counts toward onReady.
         */
        public void finishCurrent(TsInfo tsInfo) {//通知当前段完成,移动至下一个任务
            if(tsInfo==null)
                return;
            if(isMaxPriority) {//第一段停止后,优先级重置
                setPriority(NORM_PRIORITY);
                isMaxPriority = false;
            }
            synchronized (M3U8Cacher.this) {
                if(tsInfo.isFirstTask()) {
                    firstTaskFinishedCount++;
                }
                // Fires once the configured number of flagged segments are done; with no listener
                // set, callOnReady stays true and a later finish can still fire it.
                if (callOnReady&&firstTaskFinishedCount==onNotifyCount ) {//第一段下载完成
                    if(downloadListener!=null)
                    {
                        String M3U8FilePath = new File(savePath, "local.m3u8").getAbsolutePath();
                        downloadListener.onReady(M3U8FilePath);
                        callOnReady=false;
                    }
                }
            }
        }


    }

    /**
     * Every segment in playlist order, built by analysisM3U8; seeks rebuild the queue from it.
     */
    private ArrayList<TsInfo> tsList;//原始TS段列表
    private DownloadTread[] threads;//线程池
    /**
     * Volatile because the main-thread runnable reads it while other threads clear it.
     */
    private volatile boolean progressLoopRunning;//全局进度循环控制标志
    private boolean downloadFinish =false;
    /**
     * Start point in ms used by prepare and by time-based seeks.
     */
    private long downloadPosition;//当前下载时间点 毫秒
    private String M3U8Code;//转换后的m3u8代码,与网络获取的m3u8有区别
    private String url;
    /**
     * Directory of the playlist URL with its query removed, ending in a slash; relative segment
     * and key URIs are resolved against it.
     */
    private String m3u8BaseUrl;//当前m3u8文件根目录
    private final OkHttpClient client;
    private final Context context;
    /**
     * Pre-fetched playlist response; getRealM3U8Url reads its body instead of making a request.
     */
    private Response response;

    public M3U8Cacher(Response response, File saveDir, Context context) {
        this(response.request().url().toString(), saveDir, context);
        this.response = response;
    }

    public M3U8Cacher(String url, File saveDir, Context context) {
        this.url=url;
        this.context = context;
        if (!saveDir.exists())
            saveDir.mkdirs();
        savePath=saveDir.getAbsolutePath();

        // Cookies persist in shared preferences, so they carry over between runs that use the same
        // context.
        PersistentCookieJar cookieJar= new PersistentCookieJar(new SetCookieCache(),new SharedPrefsCookiePersistor(context)); //接着你可以将这个 cookieJar 传给 OkHttpClient

        // HTTP/1.1 only, a direct connection that bypasses any system proxy, a 10-second connect
        // timeout, the app's own DNS resolver and the persistent cookies.
        client = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .dns(HttpDns.getInstance(null))
                .cookieJar(cookieJar)
                .build();
    }

    /**
     * Walks the playlist line by line. Each URI line becomes a TsInfo named "renameN.ts" and is
     * rewritten to that name, and the result is saved as local.m3u8.
     */
    private ArrayList<TsInfo> analysisM3U8() throws IOException, NullPointerException {//解析M3U8,获取TS列表
        if(TextUtils.isEmpty(M3U8Code))
            throw new NullPointerException("analysisM3U8 m3u8Code=null");
        String[] split = M3U8Code.split("\n");
        // The duration is added on the #EXTINF line, before its URI, so each segment's time
        // includes its own length: durations 10 and 10 give 10000 and 20000.
        long time = 0;//该ts段开始时间
        ArrayList<TsInfo> tsInfoList = new ArrayList<>();
        int count =0;
        for (String s : split) {
            // Only the line start is checked, so a title after the comma or a trailing \r is allowed.
            if (s.startsWith("#EXTINF:")) {
                Pattern pattern = Pattern.compile("#EXTINF:(\\d*\\.?\\d*)\\s?,", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(s);
                if (matcher.find()) {
                    float v = Float.parseFloat(matcher.group(1));
                    DecimalFormat df = new DecimalFormat(".000", DecimalFormatSymbols.getInstance(Locale.ROOT));
                    // Converts seconds to ms through three fixed decimals: 9.009 formats as
                    // "9.009", giving 9009; 10 gives "10.000", i.e. 10000; 0.5 gives ".500", i.e.
                    // 500.
                    time += Long.parseLong(df.format(v).replace(".", ""));
                }
            } else if (!s.startsWith("#") && !s.equals("") && !s.matches("\\s*")) {
                String saveName="rename"+count+".ts";
                tsInfoList.add(new TsInfo(s,saveName, time));
                // Only the first whole line equal to this URI is rewritten.
                M3U8Code=M3U8Code.replaceFirst("(?m)^[ \\t]*" + Pattern.quote(s.trim()) + "[ \\t]*$", Matcher.quoteReplacement(saveName));
                count++;
            }
        }
        saveM3U8CodeToLocal(M3U8Code);
        return tsInfoList;
    }

    /**
     * The order matters: the resolve step can set the playlist and base URL, ad removal must
     * precede parsing, and the key is fetched before segments are renamed. Any caught error
     * returns false, and run() then reports onFinish(false).
     */
    private boolean prepare() {//下载前准备 检测，分析，去除广告
        try {
            String realM3U8Url = getRealM3U8Url(url);
            // Already set when the first URL was itself a media playlist, so no second request is
            // made.
            if (M3U8Code==null)
                M3U8Code=getM3U8Code(realM3U8Url);//网络请求
            removeM3U8CodeAd();//去广告

            getAndSaveKey();//获取并保存关键key
            tsList = analysisM3U8();//解析M3U8文件,获取下载地址列表
            setTsQueue(downloadPosition,tsList);
            return true;
        } catch (NullPointerException | IOException | JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Strips the directory part from every URI, absolute or relative, so entries name files next
     * to local.m3u8; any earlier copy is overwritten.
     */
    private void saveM3U8CodeToLocal(String M3UInfo) throws IOException, NullPointerException {
        String LOCAL_STRING_M3U8="local.m3u8";
        String regex="http(s)?://(.*/)*";
        String replace = M3UInfo.replaceAll(regex, "");
        String regex2="(/.*)*/";
        String code = replace.replaceAll(regex2, "");
        File file =new File(savePath,LOCAL_STRING_M3U8);
        file.createNewFile();
        FileOutputStream fileOutputStream =new FileOutputStream(file);
        fileOutputStream.write(code.getBytes());
        fileOutputStream.flush();
        fileOutputStream.close();
    }


    /**
     * Downloads the key named by the first URI attribute to key.key and points the playlist at it;
     * an HTTP error throws, which fails prepare.
     */
    public void getAndSaveKey() throws IOException, NullPointerException {
        if(TextUtils.isEmpty(M3U8Code))
            throw new NullPointerException("getAndSaveKey m3u8Code=null");
        // It captures up to the next quote. Only the first URI= in the
        // playlist is handled.
        Pattern pattern = Pattern.compile("URI=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(M3U8Code);
        if (matcher.find()) {
            String keyUrl = matcher.group(1);
            File keyFile = new File(savePath, "key.key");
            // With key.key already present from an earlier run, nothing is fetched and the
            // playlist text is left as is.
            if (!keyFile.exists()) {
                Request.Builder builder = new Request.Builder().get();
                builder.url(getRealUrlLink(m3u8BaseUrl, keyUrl));
                addHeader(builder);
                Response response = client.newCall(builder.build()).execute();
                if (response.isSuccessful()) {
                    InputStream inputStream = response.body().byteStream();
                    FileOutputStream fileOutputStream = new FileOutputStream(keyFile);
                    byte[] bytes = new byte[1024 * 1024];
                    int len;
                    while ((len = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, len);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // Every occurrence of the key URI text is replaced, not only the one in the
                    // tag.
                    M3U8Code=M3U8Code.replace(keyUrl, "key.key");
                    saveM3U8CodeToLocal(M3U8Code);
                } else {
                    response.close();
                    throw new IOException("getAndSaveKey HTTP " + response.code());
                }
            }
        }
    }
    private void onCacheFailure(){
        if(downloadListener!=null) downloadListener.onFinish(false);
    }
    /**
     * True only for a number above zero: "15.5" gives true, while "0" and text that does not parse
     * give false.
     */
    private static boolean isDoubleAd(String time) {
        boolean ret = false;
        try {
            if (Double.parseDouble(time) > 0) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Drops each discontinuity block whose summed durations, as a plain decimal string, start with
     * needClear; BigDecimal keeps the sum exact.
     */
    private static String clearTime(String m3u8, String needClear) {
        Matcher matcher = REGEX_X_DISCONTINUITY.matcher(m3u8);
        // Matching runs over the original text while removals apply to the copy, so earlier
        // removals cannot shift later matches.
        while (matcher.find()) {
            final String originalStr = matcher.group();
            BigDecimal time = BigDecimal.ZERO;
            Matcher durationMatcher = REGEX_MEDIA_DURATION.matcher(originalStr);
            while (durationMatcher.find()) {
                time = time.add(new BigDecimal(durationMatcher.group(1)));
            }
            // 段落总时长以配置的时长开头则视为广告段
            boolean doneAd = time.toString().startsWith(needClear);
            if (doneAd) {
                // The last block runs to the end and would include the end tag; removing that from
                // the match text keeps the tag in the playlist.
                String mat = originalStr.replace(TAG_ENDLIST, "");
                m3u8 = m3u8.replace(mat, "");
            }
        }
        return m3u8;
    }

    /**
     * Reads the "removeM3u8Ad" preference, "均衡" by default. Under "均衡", the first site rule whose
     * key matches the URL gives a regex and a duration list. A rule, or the "强力" choice, runs
     * removeMinorityUrl.
     */
    private void removeM3U8CodeAd() throws NullPointerException {
        if(TextUtils.isEmpty(M3U8Code))
            throw new NullPointerException("removeM3U8CodeAd m3u8Code=null");
        String adChoice = XmlPreferences.open(context, "setting").getString("removeM3u8Ad", "均衡");
        adRegex=null; adDouble=null;
        if (adChoice.equals("均衡") && videoManagerJsonObject != null) {
            Iterator<String> keys = videoManagerJsonObject.keys();
            while (keys.hasNext()) {
                String doMain = keys.next();
                // The key must match the whole URL as a regex, or equal it literally.
                if (url.matches(doMain) || TextUtils.equals(url, doMain)) {
                    try {
                        JSONObject object = videoManagerJsonObject.getJSONObject(doMain);
                        adRegex = AppBootstrap.optDecodedString(object, "m3u8AdRule");
                        adDouble = AppBootstrap.optDecodedString(object, "m3u8AdDouble");
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(adRegex) || !TextUtils.isEmpty(adDouble) || adChoice.equals("强力")) {
            String replacedM3u8Code = removeMinorityUrl(m3u8BaseUrl, M3U8Code);
            // A null or empty result keeps the unfiltered playlist.
            if(!TextUtils.isEmpty(replacedM3u8Code))
                M3U8Code=replacedM3u8Code;
        }
    }
    //基于m3u8文件中最长url前缀的同前缀url个数最多去广告
    private String removeMinorityUrl(String m3u8Url, String content) {
        if (!TextUtils.isEmpty(adRegex)) {
            content = content.replaceAll(adRegex, "");
        }
        if (!TextUtils.isEmpty(adDouble)) {
            String[] clearAdTime = AppBootstrap.splitIfContains(adDouble, "@");
            for (String time : clearAdTime) {
                if (isDoubleAd(time)) {
                    content = clearTime(content, time);
                }
            }
        }
        // Removals may leave something that is no longer a playlist; null then keeps the original.
        if (!content.startsWith("#EXTM3U")) {
            return null;
        }
        String linesep = "\n";
        if (content.contains("\r\n")) linesep = "\r\n";
        String[] lines = content.split(linesep);
        //defaultPrefixMap(url:number)
        Map<String, Integer> linkMap = new HashMap<>();
        for (String line : lines) {
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // The prefix is the line up to four characters before its last dot: "seg-00012.ts" has
            // its dot at 9, giving "seg-0"; lines whose dot lies at index 4 or less are not
            // counted.
            int lastDot = line.lastIndexOf('.');
            if ((lastDot -= 4) > 0) {
                String linkKey = line.substring(0, lastDot);
                Integer mapIntegerVal = linkMap.get(linkKey);
                if (mapIntegerVal != null) {
                    linkMap.put(linkKey, mapIntegerVal + 1);
                } else {
                    linkMap.put(linkKey, 1);
                }
            }
        }
        // With an ad regex it always goes on; otherwise it needs two to five distinct prefixes, so
        // a single group or many groups leave the playlist alone.
        if ((linkMap.size() > 1 || !TextUtils.isEmpty(adRegex)) && (linkMap.size() <= 5 || !TextUtils.isEmpty(adRegex))) {
            String maxKey = "";
            int maxVal = 0;
            for (Map.Entry<String, Integer> entry : linkMap.entrySet()) {
                // Strict comparison: on a tie the group met first in hash-map order wins.
                if (entry.getValue() > maxVal) {
                    maxKey = entry.getKey();
                    maxVal = entry.getValue();
                }
            }
            if (maxVal == 0) return null;
            boolean keyFound = false;
            for (int i = 0; i < lines.length; i++) {
                // Only the first key tag gets an absolute URI.
                if (!keyFound && lines[i].startsWith("#EXT-X-KEY")) {
                    String key = ObjectUtils.substringBetween(lines[i], "URI=\"", "\"");
                    if (key != null && !key.startsWith("http://") && !key.startsWith("https://")) {
                        String newKey = recreateItemUrl(m3u8Url, key);
                        lines[i] = lines[i].replace("URI=\"" + key + "\"", "URI=\"" + newKey + "\"");
                    }
                    keyFound = true;
                }
                if (lines[i].length() == 0 || lines[i].charAt(0) == '#') {
                    continue;
                }
                // Only with no site rule are URIs outside the largest group dropped, together with
                // the tag line just above, normally its #EXTINF; emptied lines stay as blank
                // lines.
                if (TextUtils.isEmpty(adRegex) && TextUtils.isEmpty(adDouble) && !lines[i].startsWith(maxKey)) {
                    if (i > 0 && lines[i - 1].length() > 0 && lines[i - 1].charAt(0) == '#') {
                        lines[i - 1] = "";
                    }
                    lines[i] = "";
                } else if (!lines[i].startsWith("http://") && !lines[i].startsWith("https://")) {
                    lines[i] = recreateItemUrl(m3u8Url, lines[i]);
                }
            }
            StringBuilder contentBuilder = new StringBuilder();
            for (String line : lines) {
                // Every line, the last one too, gets the separator that was detected earlier.
                contentBuilder.append(line).append(linesep);
            }
            return contentBuilder.toString();
        }
        return null;
    }

    /**
     * On the first call the site rules are fetched, and the callback calls start() again, which
     * finds them loaded and starts the thread.
     */
    @Override
    public synchronized void start() {
        if(videoManagerJsonObject==null)
            SubscribeManager.getInstance(context).subscribe("videoManager", new ObjectCallback() {
                @Override
                public void onSuccess(Object object) {
                    onSuccess((JSONObject) object);
                }

                public void onSuccess(JSONObject object) {
                    videoManagerJsonObject = object;
                    M3U8Cacher.this.start();
                }
                @Override
                public void onFailure(String error) {
                    // Without the data the download runs with no site rules (asking again would
                    // recurse for ever).
                    M3U8Cacher.super.start();
                }
            });
        else
            super.start();
    }

    /**
     * Builds the queue and spawns the workers, then returns; the workers go on downloading after
     * this thread ends.
     */
    @Override
    public void run() {
        // Turns JSON-escaped slashes back into plain ones.
        if(url.contains("\\/")) url=url.replaceAll("\\\\/","/");
        // Only "http" or "POST:" URLs go on; anything else reports failure at once.
        if(!url.startsWith("http")&&!url.startsWith("POST:")) {
            downloadFinish =false;//任然处于未下载完成状态
            if (downloadListener != null) downloadListener.onFinish(false);
            return;
        }
        if (prepare()) {
            // Fresh counters before workers start, so onReady can fire for this run.
            callOnReady =true;
            firstTaskFinishedCount =0;
            finishThreadCount=0;
            threads = new DownloadTread[threadCount];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new DownloadTread();
                threads[i].setName("DownloadThread:" + i);
                threads[i].start();
            }
            if(!spinWhenFinish) startProgressTimer();
        } else {
            downloadFinish =false;
            if (downloadListener != null){
                downloadListener.onFinish(false);
            }
        }
    }

    /**
     * Rebuilds the queue from the segment at the given time, resets the shared counters and
     * decides whether onReady fires again; segments that workers already hold finish first.
     */
    public void seekTo(long time,boolean needNotify) {//seek 时间指定第一个任务
        if (tsQueue == null) {
            return;
        }
        downloadPosition = time;
        callOnReady=needNotify;
        synchronized (this) {
            firstTaskFinishedCount =0;
            finishThreadCount=0;
        }
        synchronized (tsQueue) {
            setTsQueue(time, tsList);
        }
    }
    /**
     * Same as the time-based seek, but the queue starts at the first segment whose name contains
     * the given text, and the stored position is left as is.
     */
    public void seekTo(String name,boolean needNotify) {//seek 文件名指定第一个任务
        if (tsQueue == null) {
            return;
        }
        callOnReady=needNotify;
        synchronized (this) {
            firstTaskFinishedCount =0;
            finishThreadCount=0;
        }
        synchronized (tsQueue) {
            setTsQueue(name, tsList);
        }
    }

    /**
     * Queues the first segment whose save name contains the text and all after it; if none
     * matches, the queue stays empty.
     */
    private void setTsQueue(String name,ArrayList<TsInfo> tsInfoList) {//文件名指定第一个任务
        if (tsInfoList == null) {
            return;
        }
        downloadFinish =false;
        //找到对应的起始对象
        if (tsQueue == null) {
            tsQueue = new LinkedBlockingQueue<>();
        } else {
            tsQueue.clear();
        }
        boolean find=false;
        for (int i = 0; i < tsInfoList.size(); i++) {
            if (tsInfoList.get(i).getSaveName().contains(name)) {
                find = true;
            }
            if (find) {
                // Only the first onNotifyCount queued segments get the flag; every found segment
                // is queued.
                if (tsQueue.size() < onNotifyCount) tsInfoList.get(i).setFirstTask(true);
                    tsQueue.add(tsInfoList.get(i));
            }
        }
    }

    /**
     * Queues every segment whose time is at least the given one; because times include each
     * segment's own length, 15000 against 10000, 20000, 30000 starts at the segment covering 15 s.
     */
    private void setTsQueue(long time, ArrayList<TsInfo> tsList) {
        if (tsList == null) {
            throw new NullPointerException("setTsQueue tsList=null");
        }
        downloadFinish =false;
        long currentTime = 0;
        if (tsQueue == null) {
            tsQueue = new LinkedBlockingQueue<>();
        } else {
            tsQueue.clear();
        }
        for (int i = 0; i < tsList.size(); i++) {
            currentTime = tsList.get(i).getTime();
            if (currentTime >=time ) {
                if (tsQueue.size() < onNotifyCount) tsList.get(i).setFirstTask(true);
                tsQueue.add(tsList.get(i));
            }
        }
    }

    /**
     * Clearing pending callbacks first stops a second timer loop from running; the first report
     * comes 1.5 s later.
     */
    private void startProgressTimer(){//全局计时器
        progressLoopRunning = true;
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.postDelayed(progressRunnable, 1500L);
    }

    private void stopProgressTimer(){//全局计时器
        progressLoopRunning = false;
        progressHandler.removeCallbacks(progressRunnable);
    }
    /**
     * Progress is the share of segments no longer queued, so taken but unfinished ones count: 37
     * of 100 still queued gives 63.0.
     */
    private void setProgress() {
        //设置下载进度
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ROOT);
        numberFormat.setMaximumFractionDigits(2);//百分比保留两位小数
        String s = numberFormat.format((float) (tsList.size() - tsQueue.size()) / tsList.size() * 100);
        float progress = Float.parseFloat(s);
        if(downloadListener!=null) downloadListener.onProgress(progress);
    }

    /**
     * Bound to the main looper, so onProgress runs on the main thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressRunnable =new Runnable() {
        @Override
        public void run() {
            // A callback already posted ends here once the timer was stopped.
            if (!progressLoopRunning) {
                return;
            }
            setProgress();
            progressHandler.postDelayed(this, 1500L);
        }
    };

    public ArrayList<TsInfo> getTsList(){
        return tsList;
    }

    public String getDownloadUrl() {
        return url;
    }

    public boolean isDownloadFinish() {
        return downloadFinish;
    }

    /**
     * All workers idle gives the last segment's time, i.e. the total length; otherwise it is the
     * smallest current time among workers, or 0 before they exist.
     */
    public long getCurrentTime() {
        long time=0;
        if (finishThreadCount == threadCount) {//已下载完毕
            if(tsList==null||tsList.size()==0) return 0;
            time = tsList.get(tsList.size() - 1).getTime();
        } else if (threads != null) {
            time = threads[0].currentTaskTime;
            for (int i = 1; i < threads.length; i++) {
                if(threads[i].currentTaskTime<time)
                    time=threads[i].currentTaskTime;
            }
        }
        return time;
    }

    /**
     * Matches by the original URI, not the local name; 0 when nothing matches.
     */
    public long getTsTime(String Name) {
        if (tsList == null) {
            return 0;
        }
        for (TsInfo tsInfo : tsList) {
            if (tsInfo.getUrl().contains(Name)) {
                return tsInfo.getTime();
            }
        }
        return 0;
    }
    /**
     * Returns the absolute URL of the first segment whose original URI contains the text.
     */
    public String getTsUrl(String Name) {
        if (Name == null) {
            return null;
        }
        for (int i = 0; i < tsList.size(); i++) {
            if (tsList.get(i).getUrl().contains(Name)) {
                return getRealUrlLink(m3u8BaseUrl,tsList.get(i).getUrl());
            }
        }
        return null;
    }

    private DownloadListener downloadListener;
    public void setDownLoadListener(DownloadListener downLoadListener){
        this.downloadListener =downLoadListener;
    }

    /**
     * Only sets flags; workers exit at their next loop check or between chunks, leaving partial
     * segments resumable.
     */
    public void stopCache() {//停止该Cacher资源碎ji
        stopProgressTimer();
        if (threads != null) {
            for (DownloadTread downloadTread : threads) {
                downloadTread.isInterrupted=true;//线程IO中断
            }
        }
    }

    /**
     * Whatever the argument, checks only for local.m3u8 in the save folder.
     */
    public boolean exists(String save) {
        File localM3UFile = new File(savePath, "local.m3u8");
        return localM3UFile.exists();
    }

    /**
     * Whatever the argument, deletes each entry of the save folder and then the folder.
     */
    public void clearCache(String saveFileName){
        File dir = new File(savePath);
        if(dir.isDirectory()) {
            File[] ls = dir.listFiles();
            if (ls != null) {
                for (File file : ls) {
                    file.delete();
                }
            }
            dir.delete();
        }
    }

    /**
     * The base URL comes from the final URL after redirects, with the query removed, up to and
     * including its last slash.
     */
    public String getM3U8Code(String realUrl) throws IOException, JSONException, NullPointerException {
        if(TextUtils.isEmpty(realUrl))
            throw new NullPointerException("getM3U8Code realUrl=null");
        String[] code = getCode(realUrl);
        if(code==null)
            return null;
        String page = code[1].split("\\?")[0];
        this.m3u8BaseUrl=page.substring(0,page.lastIndexOf("/") + 1);
        return code[0];
    }

    /**
     * Takes inline options out of the URL: a Header={...} JSON merged into the headers, and for
     * "POST:" URLs a PostBody or JsonBody; when both are given, the form body wins.
     */
    private String[] getCode(String realUrl) throws IOException, JSONException {//参数分离
        Request.Builder builder = new Request.Builder();
        if(header == null)
            header =new LinkedHashMap<>();
        Matcher xHeaderMatcher=null;
        // The option match ends at the first closing brace, so nested JSON objects are cut short.
        if(realUrl.matches(".*Header=\\{.*?\\}.*")){
            Pattern pattern = Pattern.compile("(\\??&?Header=(\\{.*?\\}))");
            xHeaderMatcher = pattern.matcher(realUrl);
            if(xHeaderMatcher.find()){
                realUrl = realUrl.replace(xHeaderMatcher.group(1), "");
                JSONObject jsonObject = new JSONObject(xHeaderMatcher.group(2));
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()){
                    String next = it.next();
                    String value = jsonObject.getString(next);
                    header.put(next,value);
                }
            }
        }
        if(realUrl.startsWith("POST:")){
            RequestBody formBody=null;
            Matcher matcher=null;
            String PostBody = null;
            String JsonBody = null;
            if(realUrl.matches(".*PostBody=\\{.*?\\}.*")) {
                Pattern pattern = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))");
                matcher = pattern.matcher(realUrl);
                if(matcher.find()) {
                    realUrl = realUrl.replace(matcher.group(1), "");
                    PostBody=matcher.group(2);
                }
            }
            Matcher matcher1=null;
            if(realUrl.matches(".*JsonBody=\\{.*?\\}.*")) {
                Pattern pattern1 = Pattern.compile("(\\??&?JsonBody=(\\{.*?\\}))");
                matcher1 = pattern1.matcher(realUrl);
                if(matcher1.find()) {
                    realUrl = realUrl.replace(matcher1.group(1), "");
                    JsonBody=matcher1.group(2);
                }
            }
            if(JsonBody!=null) {
                formBody = RequestBody.create(JsonBody, CookieUtils.JSON_MEDIA_TYPE);
            }
            if(PostBody !=null)
            {
                FormBody.Builder formbuilder = new FormBody.Builder();
                    CookieUtils.addJsonForm(PostBody, formbuilder);
                formBody=formbuilder.build();
            }
            if(formBody==null)
                formBody=new FormBody.Builder().build();
            // Drops the five-character "POST:" prefix.
            builder.url(realUrl.substring(5)).post(formBody);
        }else {
            builder.url(realUrl).get();
        }
        addHeader(builder);
        Response response = client.newCall(builder.build()).execute();
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            long contentLength = body.contentLength();
            // Bodies declared larger than 3 MiB (3145728 bytes) are refused; an unknown length of
            // -1 passes.
            if(contentLength>3*1024*1024) {
                response.close();
                return null;
            }
            realUrl = response.request().url().toString();
            return new String[]{body.string(),realUrl};
        } else {
            response.close();
            return null;
        }
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    /**
     * Headers are added, not replaced, so a name the caller already set is sent twice.
     */
    public void addHeader(Request.Builder builder){
        if (header != null) {
            for (Map.Entry<String, String> stringStringEntry : header.entrySet()) {
                builder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
    }

    /**
     * Cases in order: absolute URLs are kept; "//" links take the base's scheme; other links
     * holding "//" keep only what follows it, after the base; root links get the base's scheme and
     * host; the rest are appended to the base.
     */
    private String getRealUrlLink(String baseUrl, String link) {
        if (link.startsWith("http")) {
            return link;
        }
        if (link.startsWith("//")) {
            return baseUrl.substring(0, baseUrl.indexOf("//")) + link;
        }
        if (link.indexOf("//") != -1) {
            return baseUrl + link.substring(link.indexOf("//") + 2);
        }
        if (link.startsWith("/")) {//以根目录开头,拼接协议和主机
            return baseUrl.substring(0, baseUrl.indexOf("/", baseUrl.indexOf("//") + 2)) + link;
        }
        return baseUrl + link;
    }

    /**
     * Reads the playlist from a local file, the pre-fetched response or the network, where the
     * final URL replaces url. A variant or page redirect gives that absolute URL to fetch;
     * otherwise the content is kept as the media playlist.
     */
    public String getRealM3U8Url(String aimUrl)  throws IOException, JSONException, NullPointerException {
        if(TextUtils.isEmpty(aimUrl))
            throw new NullPointerException("getRealM3U8Url aimUrl=null");
        int BANDWIDTH = 0;
        String m3u8Content=null;
        if (this.url.startsWith("file://")) {
            try(FileInputStream inputStream = new FileInputStream(url.replace("file://", ""))){
                byte[] data = new byte[inputStream.available()];
                inputStream.read(data);
                m3u8Content= new String(data);
            }
        }else if(response!=null){
            m3u8Content= response.body().string();
        }
        else {
            String[] code = getCode(aimUrl);
            m3u8Content=code[0];
            aimUrl=code[1];
            this.url=aimUrl;
        }
        String realUrl=null;
        int i = aimUrl.split("\\?")[0].lastIndexOf("/");
        String substring = aimUrl.substring(0, i + 1);
        // The variant URI is the line right after its tag.
        Pattern pattern = Pattern.compile("#EXT-X-STREAM-INF:(?:[^\r\n]*,\\s?)?BANDWIDTH=(\\d+)[^\r\n]*\r?\n(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern.matcher(m3u8Content);
        while (matcher1.find()) {
            int i1 = Integer.parseInt(matcher1.group(1));
            // Equal bandwidths replace the choice, so the last of equal variants wins.
            if (i1 < BANDWIDTH)
                continue;
            BANDWIDTH = i1;
            realUrl = matcher1.group(2);
        }
        Pattern redirectPattern = Pattern.compile("window.location.href =\"(.*)\";");
        Matcher redirectMatcher = redirectPattern.matcher(m3u8Content);
        // A script redirect in the page overrides any variant choice.
        if (redirectMatcher.find()) {//采用重定向地址
            realUrl = getRealUrlLink(substring, redirectMatcher.group(1));
        }
        if (realUrl != null) {//常规二级m3u8地址
            return getRealUrlLink(substring, realUrl);
        }
        this.M3U8Code = m3u8Content;
        this.m3u8BaseUrl = substring;
        return aimUrl;
    }

    /**
     * Workers check the flag only between segments, so a segment already streaming runs to its
     * end.
     */
    public void pauseDownload() {
        this.isWait =true;
    }

    public void resumeDownload() {
        this.isWait =false;
    }

    public boolean isPause() {
        return isWait;
    }

    public boolean firstTaskIsFinish() {
        return firstTaskFinishedCount == onNotifyCount;
    }

    /**
     * The query is removed from the base first. "//" links take its scheme, root links get the
     * part before the first slash from index 9, past the scheme's slashes, and the rest join its
     * directory.
     */
    public String recreateItemUrl(String baseUrl, String segmentUrl) {
        if(baseUrl.contains("?"))
            baseUrl= baseUrl.substring(0, baseUrl.indexOf("?"));
        if(!segmentUrl.startsWith("http://")&&!segmentUrl.startsWith("https://")) {
            if (segmentUrl.startsWith("//")) {
                segmentUrl = baseUrl.substring(0, baseUrl.indexOf("//")) + segmentUrl;
            } else if (segmentUrl.charAt(0) == '/') {
                segmentUrl = baseUrl.substring(0, baseUrl.indexOf('/', 9)) + segmentUrl;
            }else {
                segmentUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1) + segmentUrl;
            }
        }
        return segmentUrl;
    }

    /**
     * Read when prepare builds the queue, so it takes effect only if set before start(); the value
     * is in ms.
     */
    public void setStartPosition(int position) {//以时间为根据加载首选段(非ts视频片位置)
        downloadPosition =position;
    }

    /**
     * Takes effect only before run() creates the workers.
     */
    public void setThreadCount(int threadCount) {//设置下载线程数
        this.threadCount = threadCount;
    }

    /**
     * Read when the queue is built and by firstTaskIsFinish, so it must be set before start() or a
     * seek.
     */
    public void setOnNotifyCount(int notifyCount) {//第几段完成是通知
        onNotifyCount = notifyCount;
    }
}
