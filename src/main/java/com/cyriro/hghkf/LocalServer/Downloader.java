/*
 * Downloads a URL into a file in a save directory. When the response reports its length, the body
 * is split into byte ranges that DownLoadThread workers fetch in parallel. Each worker keeps its
 * bytes-saved count in a small side file so that a later start() resumes the range; an unknown
 * length falls back to one plain stream. start() makes the first request on a background thread,
 * reading Header=, PostBody= and JsonBody= parameters and a POST: prefix from the URL, then hands
 * the length to moreThreadDownload. A main-looper timer reports progress every 1500 ms until
 * completion, failure or stopCache() stops it, and the listener gets onFinish(true) or
 * onFinish(false).
 */
package com.cyriro.hghkf.LocalServer;

import app.ads.CookieUtils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {
    /**
     * One worker per range, kept so stopCache can flag each of them.
     */
    private DownLoadThread[] threads;
    private OkHttpClient client;
    /**
     * Defaults to 4; start() may replace it with a count inferred from files already in the save
     * directory, so ranges line up with an earlier run.
     */
    private int threadCount = 4;
    /**
     * Counts ranges finished in this run; changed only inside the synchronized block, and reset
     * both by moreThreadDownload and once every range is done.
     */
    private int finishedThread = 0;
    private String url;
    private String saveName;
    /**
     * Denominator for setProgress; set to Integer.MIN_VALUE when the length is unknown.
     */
    private long taskLength = 0;
    private File saveFile;
    /**
     * A response supplied by the caller; while it is null, start() builds and sends its own
     * request.
     */
    private Response response;
    private Map<String, String> header;
    /**
     * Bytes written by all workers plus bytes restored from progress files, read by the progress
     * timer on the main thread.
     */
    private long currentFinishLength = 0;
    private volatile boolean pause = false;
    private DownloadListener downloadListener;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private volatile boolean progressLoopRunning = false;
    /**
     * Reposts itself every 1500 ms for as long as progressLoopRunning is true.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // stopProgressTimer may run on a worker thread while a run is already executing, so
            // the flag is checked again to end the loop.
            if (!progressLoopRunning) {
                return;
            }
            setProgress();
            progressHandler.postDelayed(this, 1500);
        }
    };
    private static final String TAG = "Downloader：";

    /**
     * Fetches the inclusive byte range startIndex..endIndex with a Range header and writes it at
     * the same offsets of the shared target file. It keeps the count of bytes written in
     * "<threadId>.son" as one int.
     */
    public class DownLoadThread extends Thread {
        private RandomAccessFile progressRandomAccessFile;
        /**
         * Set by stopCache and checked once per buffer.
         */
        public volatile boolean isInterrupted = false;
        long startIndex;
        long endIndex;
        int threadId;
        /**
         * Bytes of this range saved so far, counting those restored from the progress file.
         */
        private int total;

        public DownLoadThread(long startIndex, long endIndex, int threadId) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.threadId = threadId;
        }

        @Override
        public void run() {
            Response response;
            try {
                // Ids run from 0 to threadCount-1, the same names the completion step deletes and
                // start() counts.
                File logFile = new File(saveFile + File.separator + threadId + ".son");

                if (logFile.exists()) {
                    progressRandomAccessFile = new RandomAccessFile(logFile, "rwd");
                    int exists_total = progressRandomAccessFile.readInt();
                    // A range saved whole fetches its last byte again, so the range stays valid
                    // and still counts as finished below.
                    exists_total = (int) Math.min(exists_total, endIndex - startIndex);
                    total = total + exists_total;
                    currentFinishLength = currentFinishLength + exists_total;
                    // Example: range 0..999 with 400 saved gives startIndex 400 and a request for
                    // bytes=400-999; a saved 1000 is capped at 999, so only byte 999 is fetched
                    // again.
                    startIndex = startIndex + exists_total;
                }

                System.out.println("线程" + threadId + "的下载区间是：" + startIndex + "---" + endIndex);
                Request.Builder threadRequestBuilder = new Request.Builder().get().url(url);
                threadRequestBuilder.addHeader("Range", "bytes=" + startIndex + "-" + endIndex);
                addHeader(threadRequestBuilder);
                // Executes synchronously on this worker thread.
                response = client.newCall(threadRequestBuilder.build()).execute();
                if (response.isSuccessful()) {
                    InputStream is = response.body().byteStream();
                    // A server that ignores Range answers 200 with the whole file, so the bytes
                    // before this range are skipped, and reading stops at its end either way.
                    if (response.code() != 206) is.skip(startIndex);
                    // Inclusive count, so 400..999 leaves 600 bytes to read.
                    long remaining = endIndex - startIndex + 1;
                    byte[] buffer = new byte[1024 * 1024];
                    int len = -1;
                    File saveLocationFile = new File(saveFile + File.separator + saveName);
                    // Each worker opens its own handle and seeks to its own offset, so ranges are
                    // written independently; "rwd" writes content to the device synchronously.
                    RandomAccessFile accessFile = new RandomAccessFile(saveLocationFile, "rwd");
                    if (progressRandomAccessFile == null) {
                        progressRandomAccessFile = new RandomAccessFile(logFile, "rwd");
                    }
                    accessFile.seek(startIndex);
                    // Each read is capped at the bytes still owed, so a 200 response carrying the
                    // whole body stops at this range's end.
                    while (remaining > 0 && (len = is.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                        if (isInterrupted) {
                            break;
                        } else {
                            // Waits while paused; setting isInterrupted also ends the wait.
                            while (pause && !isInterrupted) {
                            }
                        }
                        accessFile.write(buffer, 0, len);
                        total = total + len;
                        // The int is rewritten at offset 0 after every buffer, so the file always
                        // holds exactly the bytes of this range saved so far.
                        progressRandomAccessFile.seek(0);
                        progressRandomAccessFile.writeInt(total);
                        currentFinishLength = currentFinishLength + len;
                        remaining = remaining - len;
                    }
                    is.close();
                    progressRandomAccessFile.close();
                    accessFile.close();
                    // Stopped: the progress files stay, so a later start resumes this range.
                    if (isInterrupted) return;
                    System.out.println("线程" + threadId + "下载完毕");
                    // The count, the progress-file deletion and the finish callback happen under
                    // one lock, so only the worker that brings the count to threadCount runs the
                    // cleanup.
                    synchronized (url) {
                        finishedThread = finishedThread + 1;
                        if (finishedThread == threadCount) {
                            for (int i = 0; i < threadCount; i++) {
                                File fileLog = new File(saveFile + File.separator + i + ".son");
                                // With every progress file gone, a later start() on this directory
                                // sees only the target file and begins fresh.
                                fileLog.delete();
                            }
                            finishedThread = 0;
                            if (downloadListener != null) {
                                downloadListener.onFinish(true);
                                stopProgressTimer();
                            }
                        }
                    }
                } else {
                    response.close();
                    // A non-success status reports failure through the listener.
                    downloadFailure();
                }
            } catch (IOException e) {
                e.printStackTrace();
                downloadFailure();
            }
        }
    }

    /**
     * With a response given, start() skips its own request and takes the length and final URL from
     * this one.
     */
    public Downloader(Response response, String url, File saveFile, String saveName) {
        this(url, saveFile, saveName);
        this.response = response;
    }

    /**
     * Creates the save directory if missing. The client uses HTTP/1.1 only, no proxy and a 10
     * second connect timeout.
     */
    public Downloader(String url, File saveFile, String saveName) {
        this.url = url;
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        this.saveName = saveName;
        this.saveFile = saveFile;

        // 构建OkHttpClient对象
        client = new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .retryOnConnectionFailure(true)
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public void start() {
        File[] files = saveFile.listFiles();
        int fileCount = 0;
        if (files != null) {
            fileCount = files.length;
        }
        // Example: the target file plus three .son files make 4 entries, which is neither
        // threadCount+1 (5) nor 0 or 1, so threadCount becomes 3 to match the earlier run's
        // ranges.
        if (fileCount != threadCount + 1 && fileCount != 1 && fileCount != 0) {
            threadCount = fileCount - 1;
        }
        // The timer starts before the request, so progress polling already runs while the
        // connection is made.
        startProgressTimer();
        new Thread() {
            @Override
            public void run() {
                try {
                    if (response == null) {
                        Request.Builder mainRequestBuilder = new Request.Builder();
                        if (header == null) {
                            header = new LinkedHashMap<>();
                        }
                        if (url.matches(".*Header=\\{.*?\\}.*")) {
                            Pattern pattern = Pattern.compile("(\\??&?Header=(\\{.*?\\}))");
                            Matcher matcher = pattern.matcher(url);
                            if (matcher.find()) {
                                String headerStr = matcher.group(1);
                                url = url.replace(headerStr, "");
                                JSONObject JO_header = new JSONObject(matcher.group(2));
                                Iterator<String> iterator = JO_header.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String value = JO_header.getString(key);
                                    header.put(key, value);
                                }
                            }
                        }
                        // A POST: URL takes its body from PostBody (a form built by
                        // CookieUtils.addJsonForm) or JsonBody (sent with the JSON media type).
                        // When both appear, the form wins because it is assigned last; when
                        // neither does, an empty form is sent.
                        if (url.startsWith("POST:")) {
                            String bodyString = null;
                            Pattern pattern;
                            RequestBody body = null;
                            String jsonBodyString = null;
                            if (url.matches(".*PostBody=\\{.*?\\}.*")) {
                            pattern = Pattern.compile("(\\??&?PostBody=(\\{.*?\\}))");
                            Matcher matcher = pattern.matcher(url);
                            if (matcher.find()) {
                                String bodyStr = matcher.group(1);
                                bodyString = matcher.group(2);
                                url = url.replace(bodyStr, "");
                            }
                            }
                            if (url.matches(".*JsonBody=\\{.*?\\}.*")) {
                                pattern = Pattern.compile("(\\??&?JsonBody=(\\{.*?\\}))");
                                Matcher matcher = pattern.matcher(url);
                                if (matcher.find()) {
                                    String bodyStr = matcher.group(1);
                                    url = url.replace(bodyStr, "");
                                    jsonBodyString = matcher.group(2);
                                }
                            }
                            if (jsonBodyString != null) {
                                body = RequestBody.create(jsonBodyString, CookieUtils.JSON_MEDIA_TYPE);
                            }
                            if (bodyString != null) {
                                FormBody.Builder formBuilder = new FormBody.Builder();
                                CookieUtils.addJsonForm(bodyString, formBuilder);
                                body = formBuilder.build();
                            }
                            if (body == null) {
                                body = new FormBody.Builder().build();
                            }
                            // The 5 characters of "POST:" are removed only after the parameters
                            // have been cut out.
                            url = url.substring(5);
                            mainRequestBuilder.url(url).post(body);
                        } else {
                            mainRequestBuilder.url(url).get();
                        }
                        // The same headers are added to every range request too, so ranges go out
                        // with the same headers as the first request.
                        addHeader(mainRequestBuilder);
                        response = client.newCall(mainRequestBuilder.build()).execute();
                        if (!response.isSuccessful()) {
                            response.close();
                            downloadFailure();
                            return;
                        }
                    }
                    // The final URL after redirects replaces the original, so range requests go
                    // straight to it.
                    url = response.request().url().toString();
                    // OkHttp gives -1 for an unknown length; any value of 0 or less takes the
                    // single-stream path.
                    long length = response.body().contentLength();
                    if (length <= 0) {
                        taskLength = Integer.MIN_VALUE;
                        unknownLengthDownload(response);
                        return;
                    }
                    taskLength = length;
                    moreThreadDownload(length);
                } catch (IOException | JSONException e) {
                    // Failures here, including bad header JSON, stop the timer and report
                    // onFinish(false).
                    e.printStackTrace();
                    stopProgressTimer();
                    downloadFailure();
                }
            }
        }.start();
    }

    private void startProgressTimer() {
        progressLoopRunning = true;
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.postDelayed(progressRunnable, 1500);
    }

    private void stopProgressTimer() {
        progressLoopRunning = false;
        progressHandler.removeCallbacks(progressRunnable);
    }

    /**
     * Appends every stored header to the builder; does nothing until setHeader is called or
     * start() creates the map.
     */
    public void addHeader(Request.Builder requestBuilder) {
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sizes the target file to the full length so each worker can seek to its own offset. Existing
     * content is kept when the length is unchanged, which resume relies on. Example: length 1003
     * with 4 threads gives block 250 and ranges 0-249, 250-499, 500-749 and 750-1002, the last
     * range taking the remainder.
     */
    public void moreThreadDownload(long length) throws IOException {
        File saveOnlineFile = new File(saveFile + File.separator + saveName);
        RandomAccessFile accessFile = new RandomAccessFile(saveOnlineFile, "rwd");
        accessFile.setLength(length);
        accessFile.close();
        long block = length / threadCount;
        // Ranges finished before a stop count again when this start resumes them.
        finishedThread = 0;
        threads = new DownLoadThread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            long startIndex = i * block;
            long endIndex = (i + 1) * block - 1;
            if (i == (threadCount - 1)) {
                endIndex = length - 1;
            }
            threads[i] = new DownLoadThread(startIndex, endIndex, i);
            threads[i].start();
        }
    }

    /**
     * Streams the whole body into a truncated file with no ranges and no progress file, so a stop
     * cannot resume it. Both streams are closed even when reading fails, and the failure then
     * propagates to start(), which reports onFinish(false).
     */
    public void unknownLengthDownload(Response response) throws IOException {
        InputStream inputStream;
        FileOutputStream outputStream;
        File saveOnlineFile = new File(saveFile + File.separator + saveName);
        inputStream = response.body().byteStream();
        outputStream = new FileOutputStream(saveOnlineFile);
        try {
            int length;
            byte[] buffer = new byte[1048576];
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
                currentFinishLength = currentFinishLength + length;
            }
            outputStream.flush();
        } finally {
            try {
                outputStream.close();
            } catch (IOException ignore) {
            }
            try {
                inputStream.close();
            } catch (IOException ignore) {
            }
        }
        stopProgressTimer();
        if (downloadListener != null) {
            downloadListener.onFinish(true);
        }
    }

    /**
     * Flags each worker to stop after its current buffer. Workers close their files and return
     * without counting as finished, so their .son files remain for a resume; no listener callback
     * is made here.
     */
    public void stopCache() {
        stopProgressTimer();
        if (threads != null) {
            for (DownLoadThread thread : threads) {
                if (thread != null) {
                    thread.isInterrupted = true;
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Workers stay in their wait loop until resumeDownload or stopCache.
     */
    public void pauseDownload() {
        pause = true;
    }

    public void resumeDownload() {
        pause = false;
    }

    public void setDownLoadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    /**
     * Takes effect only if set before start(), which may override it from the save directory's
     * contents.
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Runs on the main thread from the timer. Example: 1 of 3 bytes gives 33.333…, formatted as
     * "33.33" and parsed to 33.33f.
     */
    private void setProgress() {
        try {
            // The percentage is rounded to at most 2 fraction digits by formatting and then
            // parsing back, in the root locale, whose separator parseFloat reads.
            float progress = (float) currentFinishLength / taskLength * 100;
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.ROOT);
            numberFormat.setMaximumFractionDigits(2);
            String str = numberFormat.format(progress);
            float floatProgress = Float.parseFloat(str);
            if (downloadListener != null) {
                downloadListener.onProgress(floatProgress);
            }
            System.out.println(TAG + str + "%");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the progress timer and, if a listener is set, calls onFinish(false).
     */
    private void downloadFailure() {
        stopProgressTimer();
        if (downloadListener != null) {
            downloadListener.onFinish(false);
        }
    }
}
