/*
 * Runs a foreground Android service that keeps a queue of video download tasks and saves it as a
 * JSON array in preferences. Each add or remove rewrites that array, and the service rebuilds the
 * queue from it on creation. Each task wraps either an M3U8Cacher (for "m3u8") or a plain
 * Downloader, and it writes into its own directory under ".downloading". When a task finishes
 * successfully, a background thread copies or merges that directory into the configured save
 * directory. A shared AtomicInteger counts running tasks against the configured cap, and each
 * finish starts the next waiting task or resumes a paused one. Clients receive the DownloadBinder
 * through EventBus posts rather than onBind, and a connectivity receiver pauses running tasks when
 * Wi‑Fi is lost.
 */
package com.cyriro.hghkf.Service;

import app.prefs.XmlPreferences;
import app.prefs.StorageDirs;

import app.ads.CookieUtils;
import app.ads.FileUtils;
import app.ads.NetworkUtils;
import app.ads.UrlHasher;

import ZenneLio.DetectCallback;
import ZenneLio.DetectResult;
import ZenneLio.VideoTypeDetector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.activity.AppDownloadActivity;

import com.cyriro.hghkf.LocalServer.DownloadListener;
import com.cyriro.hghkf.LocalServer.Downloader;
import com.cyriro.hghkf.LocalServer.M3U8.M3U8Cacher;
import com.cyriro.hghkf.LocalServer.M3U8.TsInfo;
import com.wbtrans.usapp.omni.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * Used as both the ID and the name of the low-importance channel created on Android O and
     * later.
     */
    private final String CHANNEL_ID = "EkanPro";
    private final String CHANNEL_NAME = "EkanPro";
    private final String contentSub = "易看Pro";
    private final String contentTitle = "下载服务运行中";
    private final String contentText = "点按即可进入下载管理";

    /**
     * A CopyOnWriteArrayList lets onFinish, startAllTasks and the network receiver iterate while
     * tasks are added or removed, without ConcurrentModificationException.
     */
    private List<DownloadTask> taskList;
    /**
     * Holds the persisted copy of the queued tasks, one object per task with the keys type,
     * source, name, item, url and an optional header. addTask and removeTaskJson change it only
     * while holding jsonLock.
     */
    private JSONArray jsonArray;
    private NetWorkBroadcast netWorkBroadcast;
    private DownloadBinder binder = new DownloadBinder();
    /**
     * Caps how many tasks may be DOWNLOADING at once. It defaults to 2 and is replaced by the
     * "taskCount" setting in onCreate.
     */
    private int downloadTaskCount = 2;
    /**
     * Sets the worker thread count for each new cacher or downloader. It defaults to 12 and is
     * replaced by "singleTaskThreadCount" in onCreate.
     */
    private int oneTaskThreadCount = 12;
    /**
     * Counts the tasks in the DOWNLOADING state. It goes up only when a task enters DOWNLOADING
     * from another state and down only when a task leaves it. Example: start, then pause, then
     * resume gives 1, 0, 1; calling start twice still gives 1.
     */
    private final AtomicInteger currentDownloadCount = new AtomicInteger(0);
    private File saveFile;
    private boolean autoMerge;
    /**
     * Becomes false while a VideoTypeDetector runs, so onFinish and onStartCommand do not stop the
     * service before the detected task is queued. It is volatile because the detector callbacks
     * write it.
     */
    private volatile boolean canStop = true;
    private final Object jsonLock = new Object();

    /**
     * These IDs are set as the binder's startId before it is posted, so subscribers can tell which
     * client the post is meant for. In the code shown, only CLIENT_ID_DOWNLOAD_ACTIVITY is checked
     * or set, in onStartCommand and onFinish.
     */
    public static final int CLIENT_ID_DOWNLOAD_ACTIVITY = 7903113;
    public static final int CLIENT_ID_PLAYER_ACTIVITY = 4547670;
    public static final int CLIENT_ID_PRESENTATION_ACTIVITY = 1192227;
    public static final int CLIENT_ID_SEARCH_SOURCE_FRAGMENT = 6637140;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients get the DownloadBinder from the EventBus posts in
        // onStartCommand and onFinish.
        return null;
    }

    private DownloadService downloadService;

    @Override
    public void onCreate() {
        if (downloadService != null) return;
        super.onCreate();
        downloadService = this;
        // Registers the addDownloadTask subscriber. onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // 开启前台服务
        Intent intent = new Intent(this, AppDownloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1.
        // FLAG_IMMUTABLE is required for pending intents on newer platform versions.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without a sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            // On O and later, this notification is passed to startForeground, which keeps the
            // service in the foreground.
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.logo_ekan_pro)
                    .setContentText(contentText)
                    .setSubText(contentSub)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_ekan_pro))
                    .setContentTitle(contentTitle)
                    .setContentIntent(contentIntent)
                    .build();
            // 显示通知
            startForeground(123, notification);
        } else {
            // Before O the service does not call startForeground. It posts an ongoing notification
            // instead, and onDestroy cancels it using the same ID.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.logo_ekan_pro)
                    .setContentText(contentText)
                    .setSubText(contentSub)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_ekan_pro))
                    .setContentTitle(contentTitle)
                    .setContentIntent(contentIntent)
                    .build();
            // FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            mNotificationManager.notify(com.qq.e.R.string.app_name, notification);
        }

        //读取设置
        SharedPreferences setting = XmlPreferences.open(DownloadService.this, "setting");
        // The settings are read only here, so later changes take effect only after the service is
        // created again.
        oneTaskThreadCount = setting.getInt("singleTaskThreadCount", oneTaskThreadCount);
        downloadTaskCount = setting.getInt("taskCount", downloadTaskCount);
        autoMerge = setting.getBoolean("autoMerge", false);
        //注册广播
        boolean closeWifiTip = setting.getBoolean("closeWifiTips", false);
        // The receiver is registered only when Wi‑Fi tips are enabled. Otherwise netWorkBroadcast
        // stays null, and onDestroy checks for that before unregistering.
        if (!closeWifiTip) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            netWorkBroadcast = new NetWorkBroadcast();
            registerReceiver(netWorkBroadcast, intentFilter);
        }
        //检测存储目录
        String path = setting.getString("downloadPath", StorageDirs.getDownloadDir(this).getAbsolutePath());
        // The save directory defaults to StorageDirs' download directory and is created when
        // missing. The result of mkdirs is not checked.
        saveFile = new File(path);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        //读取已存入的
        SharedPreferences sp = XmlPreferences.open(DownloadService.this, "downloadTaskJson");
        String json = sp.getString("json", null);
        // 创建jsonArray 用于保存下载任务
        if (json != null) {
            try {
                // Unparseable stored JSON falls back to an empty array, and the next save
                // overwrites the stored string.
                jsonArray = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonArray = new JSONArray();
            }
        } else {
            jsonArray = new JSONArray();
        }
        //添加到任务列表
        taskList = new CopyOnWriteArrayList<>();
        // Each stored entry is queued again with isDownload false and no Response. Restored tasks
        // therefore stay WAITING with workers built from their URL until something starts them.
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String url;
                String part;
                String name;
                String source;
                String type;
                Map<String, String> header = null;
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // addTask stores the header as a nested JSONObject, so getString returns its
                    // text form, which is parsed again here. If parsing fails, the error is logged
                    // and the task loads with whatever header entries were read, or none.
                    if (jsonObject.has("header")) {
                        String jsonHeader = jsonObject.getString("header");
                        try {
                            JSONObject jsonObject1 = new JSONObject(jsonHeader);
                            Iterator<String> iterator = jsonObject1.keys();
                            header = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                header.put(key, jsonObject1.getString(key));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // If any of these keys is missing, a JSONException skips the whole entry,
                    // although the entry stays in jsonArray.
                    type = jsonObject.getString("type");
                    name = jsonObject.getString("name");
                    source = jsonObject.getString("source");
                    part = jsonObject.getString("item");
                    url = jsonObject.getString("url");
                    putDownloadTask(type, false, name, source, part, url, header, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        //检测下载路径文件夹，删除内部无文件的文件夹
        File[] namefiles = null;
        // getExternalFilesDir returns null when external storage is unavailable, and the cleanup
        // is then skipped.
        File downloadingDir = getExternalFilesDir(".downloading");
        if (downloadingDir != null) {
            namefiles = downloadingDir.listFiles();
        }
        // Each name folder holds source folders, which hold part folders. The count adds up the
        // entries inside every part folder. Example: ".A临时文件/s1/01" holding no files gives 0, and
        // the whole ".A临时文件" folder is deleted.
        if (namefiles != null) {
            for (File namefile : namefiles) {
                File[] listFiles = namefile.listFiles();
                int count = 0;
                if (listFiles != null) {
                    for (File listFile : listFiles) {
                        String[] files = listFile.list();
                        if (files != null) {
                            count += files.length;
                        }
                    }
                }
                if (count <= 0) {
                    FileUtils.forceDelete(namefile);
                }
            }
        }
    }

    /**
     * 将任务存入队列，若存在缓存文件则先复制到临时目录
     */
    private void putDownloadTask(@NonNull String type, boolean isDownload, @NonNull String name, @NonNull String source, @NonNull String part, @NonNull String url, @Nullable Map<String, String> header, @Nullable Response resp) {
        // The default User-Agent goes into the given map itself, and that same map is stored on
        // the task for restart.
        if (header == null) header = new HashMap<>();
        if (header.containsKey("User-Agent") || header.containsKey("user-agent")) {
        } else {
            // Only the two exact spellings "User-Agent" and "user-agent" count as an existing
            // agent header.
            header.put("User-Agent", "Lavf/57.83.100");
        }
        // The temporary layout is .downloading/.<name>临时文件/<source>/<part>, the same tree onCreate
        // scans. Example: name "A", source "s1" and part "01" give ".A临时文件/s1/01".
        File file = new File(getExternalFilesDir(".downloading"), "." + name + "临时文件" + "/" + source + "/" + part);
        if (!file.exists()) file.mkdirs();
        // A cached copy under the external cache ".video" folder, keyed by
        // UrlHasher.shortKey(url), is copied into the task directory before the worker is built.
        File cacheFile = new File(getExternalCacheDir(), ".video" + File.separator + UrlHasher.shortKey(url));
        if (cacheFile.exists()) FileUtils.copyWithShell(cacheFile, file);
        int threadCount = oneTaskThreadCount;
        DownloadTask downloadTask;
        // The type "m3u8" selects M3U8Cacher. Any other type selects Downloader with the output
        // name "local.<type>"; for example, "mp4" gives local.mp4.
        if (type.equals("m3u8")) {
            M3U8Cacher cacher;
            // When an open Response is given, the worker is built from it instead of from the URL.
            if (resp == null) {
                cacher = new M3U8Cacher(url, file, this);
            } else {
                cacher = new M3U8Cacher(resp, file, this);
            }

            cacher.setHeader(header);
            cacher.setThreadCount(threadCount);
            cacher.needCheckIntegrity(true);
            downloadTask = new DownloadTask(cacher, source, name, part, url, type, file);
        } else {
            Downloader downloader;
            if (resp == null) {
                downloader = new Downloader(url, file, "local." + type);
            } else {
                downloader = new Downloader(resp, url, file, "local." + type);
            }

            downloader.setHeader(header);
            if (url.contains("127.0.0.1") || url.contains("0.0.0.0")) {
                downloader.setThreadCount(1);
            } else {
                downloader.setThreadCount(threadCount);
            }

            downloadTask = new DownloadTask(downloader, source, name, part, url, type, file);
        }
        // Keeping the header on the task lets restart() apply it again to the new worker.
        downloadTask.header = header;
        taskList.add(downloadTask);
        // The task starts only if the caller asked for it and a slot is free; otherwise it stays
        // WAITING.
        if (isDownload && currentDownloadCount.get() < downloadTaskCount) {
            downloadTask.start();
        }
    }

    /**
     * 下载服务 startID
     * 7903113 下载管理器页面
     */
    public class DownloadBinder {
        /**
         * 添加下载任务
         */
        public void addTask(@NonNull String type, boolean isDownload, @NonNull String name, @NonNull String source, @NonNull String part, @NonNull String url, @Nullable Map<String, String> header, @Nullable Response resp) {
            // The "{Cookie}" placeholder is replaced with the stored cookies for that URL before
            // the duplicate check, so the check compares final URLs.
            if (url != null && url.contains("{Cookie}")) {
                String cookies = CookieUtils.getCookies(DownloadService.this, url);
                url = url.replace("{Cookie}", cookies);
            }
            // A URL that is already queued is ignored, and nothing is persisted for it.
            for (DownloadTask task : taskList) {
                if (task.getUrl().equals(url)) {
                    return;
                }
            }
            // An "undetermined" type with no Response is resolved asynchronously. On detection,
            // addTask is called again with the detected type and URL, and that call persists and
            // queues the task. Until a callback runs, canStop holds the service alive.
            if (resp == null && type.equals("undetermined")) {
                canStop = false;
                new VideoTypeDetector(url, header, new DetectCallback() {
                    @Override
                    public void onFailure(String msg) {
                        // The toast is posted to the main looper so it is shown on the UI thread
                        // whichever thread runs the callback.
                        new Handler(Looper.getMainLooper()).post(() -> showToast(msg));
                        canStop = true;
                    }

                    @Override
                    public void onDetected(DetectResult result) {
                        if (result.getResponse() == null) {
                            addTask(result.getType(), isDownload, name, source, part, result.getUrl(), header, null);
                        } else {
                            addTask(result.getType(), isDownload, name, source, part, result.getUrl(), header, result.getResponse());
                        }
                        canStop = true;
                    }

                    public final void showToast(String msg) {
                        Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
                    }
                }).start();
                return;
            } else {
                // The JSON keys match those read back in onCreate; "item" holds the part.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", type);
                    jsonObject.put("source", source);
                    jsonObject.put("name", name);
                    jsonObject.put("item", part);
                    jsonObject.put("url", url);
                    if (header != null) {
                        jsonObject.put("header", new JSONObject(header));
                    }
                    // Holding the lock keeps the append and the serialization from interleaving
                    // with removeTaskJson. apply() writes to disk asynchronously.
                    synchronized (jsonLock) {
                        jsonArray.put(jsonObject);
                        SharedPreferences sp = XmlPreferences.open(DownloadService.this, "downloadTaskJson");
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("json", jsonArray.toString());
                        edit.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            putDownloadTask(type, isDownload, name, source, part, url, header, resp);
        }

        /**
         * 移除任务
         */
        public boolean removeTask(String url) {
            // Removes only the persisted entry and returns false when no entry has that URL. The
            // task stays in taskList and is not stopped.
            return removeTaskJson(url);
        }

        /**
         * Returns the live list, not a copy, so callers see every later change.
         */
        public List getTaskList() {
            return taskList;
        }

        public int getCurrentDownloadCount() {
            return currentDownloadCount.get();
        }

        /**
         * 全部开始
         */
        public void startAllTasks() {
            for (DownloadTask downloadTask : taskList) {
                // Goes through tasks in list order until the cap is reached. A task that is
                // already running is passed to start() again without changing the count.
                if (currentDownloadCount.get() >= downloadTaskCount) break;
                downloadTask.start();
            }
        }

        /**
         * Set from the "startId" extra in onStartCommand and to CLIENT_ID_DOWNLOAD_ACTIVITY after
         * a finished task's files are written.
         */
        public int startId = 0;

        public void setStartId(int startId) {
            this.startId = startId;
        }

        public int getStartId() {
            return startId;
        }

        /**
         * Returns false while a type detection started by addTask is still running.
         */
        public boolean isCanStop() {
            return canStop;
        }
    }

    /**
     * 下载任务
     */
    public class DownloadTask implements DownloadListener, View.OnClickListener {
        /**
         * These are distinct values that the code only compares with each other.
         */
        private final static int DOWNLOADING = 1193046;
        private final static int STOP = 1193865;
        private final static int WAITING = 4548489;
        private final static int NONE = 4546851;


        /**
         * Moves to DOWNLOADING through start or resume, to STOP through pause, to NONE through
         * stop or onFinish, and back to WAITING through restart.
         */
        public int state = WAITING;
        //m3u8 缓存器
        public M3U8Cacher cacher;
        public Downloader downloader;
        //视频名称
        public String name;
        //集数名称
        public String item;
        //视频来源
        public String source;
        //下载链接
        public String url;
        public float progress = 0;
        public String type;
        public File targetDir;
        public boolean isM3u8;
        /**
         * The list-item view set by bindView. It may be null, so every UI update checks it first.
         */
        public View view;
        public Map<String, String> header;
        /**
         * Set after a failed or incomplete finish and never cleared in this class.
         * startNextWaiting skips tasks that have it set.
         */
        public boolean failed;

        public DownloadTask(@NonNull M3U8Cacher cacher, String source, @NonNull String name, @NonNull String item, @NonNull String url, String type, File targetDir) {
            this.cacher = cacher;
            this.name = name;
            this.item = item;
            this.source = source;
            this.url = url;
            this.type = type;
            this.targetDir = targetDir;
            this.isM3u8 = true;
            cacher.setDownLoadListener(this);
        }

        public DownloadTask(@NonNull Downloader downloader, String source, @NonNull String name, @NonNull String item, @NonNull String url, String type, File targetDir) {
            this.downloader = downloader;
            this.name = name;
            this.item = item;
            this.source = source;
            this.url = url;
            this.type = type;
            this.targetDir = targetDir;
            this.isM3u8 = false;
            downloader.setDownLoadListener(this);
        }

        /**
         * 检测所有切片文件是否存在
         */
        public boolean checkSegmentsExist() {
            // Works only for M3U8 tasks because it reads cacher. It shows "检测中" (checking) and
            // returns false at the first missing segment file. An empty segment list returns true.
            if (view != null) {
                Button button = view.findViewById(R.id.item_download_button);
                setButtonTextAsync(button, "检测中");
            }
            ArrayList<TsInfo> tsList = cacher.getTsList();
            for (int j = 0; j < tsList.size(); j++) {
                TsInfo tsInfo = tsList.get(j);
                final String ts = new File(targetDir, tsInfo.getSaveName()).getAbsolutePath();
                File file = new File(ts);
                if (!file.exists()) {
                    return false;
                }
            }
            return true;
        }

        public int getState() {
            return state;
        }

        public File getTargetDir() {
            return targetDir;
        }

        public String getItem() {
            return item;
        }

        public M3U8Cacher getCacher() {
            return this.cacher;
        }

        public String getName() {
            return this.name;
        }

        public String getSource() {
            return source;
        }

        public String getUrl() {
            return url;
        }

        /**
         * 暂停
         */
        public void pause() {
            // Decrements only when leaving DOWNLOADING, so pausing a WAITING task marks it STOP
            // without freeing a slot it never held.
            if (state == DOWNLOADING) {
                currentDownloadCount.decrementAndGet();
            }
            state = STOP;
            if (isM3u8) {
                cacher.pauseDownload();
            } else {
                downloader.pauseDownload();
            }
        }

        /**
         * 继续
         */
        public void resume() {
            // Takes a slot only when the task was not already counted as running.
            if (state != DOWNLOADING) {
                currentDownloadCount.incrementAndGet();
            }
            state = DOWNLOADING;
            if (isM3u8) {
                cacher.resumeDownload();
            } else {
                downloader.resumeDownload();
            }
        }

        /**
         * The old cacher or downloader is discarded and a new one is built from the URL. The
         * header map is applied again when known; the original Response is not carried over. The state returns to WAITING
         * so the next-task loop in onFinish can pick the task up.
         */
        public void restart() {
            if (isM3u8) {
                if (cacher != null) {
                    cacher.stopCache();
                }
                cacher = new M3U8Cacher(getUrl(), getTargetDir(), DownloadService.this);
                if (header != null) cacher.setHeader(header);
                cacher.setThreadCount(oneTaskThreadCount);
                cacher.needCheckIntegrity(true);
                cacher.setDownLoadListener(this);
            } else {
                if (downloader != null) {
                    downloader.stopCache();
                }
                downloader = new Downloader(getUrl(), getTargetDir(), "local." + type);
                if (header != null) downloader.setHeader(header);
                downloader.setThreadCount(oneTaskThreadCount);
                downloader.setDownLoadListener(this);
            }
            // Leaves the running count alone; onFinish has already freed the slot before calling
            // this.
            state = WAITING;
        }

        /**
         * Sends the worker's callbacks to another task object instead of this one.
         */
        public void setListener(DownloadTask task) {
            if (isM3u8) {
                cacher.setDownLoadListener(task);
            } else {
                downloader.setDownLoadListener(task);
            }
        }

        /**
         * 开始
         */
        public void start() {
            // Starting from WAITING, STOP or NONE takes one slot; a second start while running
            // takes none.
            if (state != DOWNLOADING) {
                currentDownloadCount.incrementAndGet();
            }
            state = DOWNLOADING;
            if (isM3u8) {
                cacher.start();
            } else {
                downloader.start();
            }
        }

        /**
         * 停止
         */
        public void stop() {
            // Sets NONE, and frees a slot only if the task was running.
            if (state == DOWNLOADING) {
                currentDownloadCount.decrementAndGet();
            }
            state = NONE;
            if (isM3u8) {
                cacher.stopCache();
            } else {
                downloader.stopCache();
            }
        }

        @Override
        public void onReady(String fileName) {

        }

        /**
         * Progress is stored and shown only while a view is bound and the task is DOWNLOADING.
         * Example: p = 42.7 sets the bar to 42 and the button text to "42.7".
         */
        @Override
        public void onProgress(float p) {
            if (view == null) return;
            if (state != DOWNLOADING) return;
            progress = p;
            ProgressBar progressBar = view.findViewById(R.id.item_download_progressbar);
            setProgressAsync(progressBar, (int) p);
            Button button = view.findViewById(R.id.item_download_button);
            setButtonTextAsync(button, String.valueOf(p));
        }

        @Override
        public synchronized void onFinish(boolean success) {
            // Each failing worker reports; only the report that ends the download frees its slot.
            boolean wasDownloading = state == DOWNLOADING;
            if (wasDownloading) {
                currentDownloadCount.decrementAndGet();
            }
            state = NONE;
            // A successful finish counts as a failure when the network is unavailable at that
            // moment.
            if (!success || (success && !NetworkUtils.isNetworkAvailable(getApplicationContext()))) {
                // restart() gives the task a fresh worker in the WAITING state, and failed keeps
                // startNextWaiting from choosing it. The button shows "异常" (error).
                restart();
                failed = true;
                if (view != null) {
                    Button button = view.findViewById(R.id.item_download_button);
                    setButtonTextAsync(button, "异常");
                }
                if (wasDownloading) startNextWaiting();
                return;
            } else if (isM3u8 && !checkSegmentsExist()) {
                restart();
                failed = true;
                if (view != null) {
                    Button button = view.findViewById(R.id.item_download_button);
                    setButtonTextAsync(button, "缺失");
                }
                if (wasDownloading) startNextWaiting();
                return;
            }
            if (view != null) {
                Button button = view.findViewById(R.id.item_download_button);
                // "移动" (moving) is shown while the files are copied or merged.
                setButtonTextAsync(button, "移动");
            }

            // The final layout mirrors the temporary one: <save dir>/<name>/<source>/<item>.
            final File saveDir = new File(saveFile, name + "/" + source + "/" + item);
            // The copy or merge runs on its own thread, while the task leaves taskList and the
            // stored JSON right away. When it completes, the binder is posted with the download
            // manager's ID, but only if a subscriber exists.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (autoMerge) {
                        FileUtils.convertM3u8ToMp4(targetDir, saveDir, null);
                    } else {
                        FileUtils.copyRecursively(targetDir, saveDir);
                    }
                    if (EventBus.getDefault().hasSubscriberForEvent(binder.getClass())) {
                        binder.setStartId(CLIENT_ID_DOWNLOAD_ACTIVITY);
                        EventBus.getDefault().post(binder);
                    }
                }
            }.start();
            // The state is already NONE, so stop() only stops the worker and does not touch the
            // count.
            stop();
            removeTaskJson(url);
            taskList.remove(this);
            //开始下一个
            for (DownloadTask downloadTask : taskList) {
                if (downloadTask.getState() == WAITING) {
                    downloadTask.start();
                    return;
                }
            }
            for (DownloadTask downloadTask : taskList) {
                if (downloadTask.getState() == STOP) {
                    downloadTask.resume();
                    return;
                }
            }
            // The service stops only when the queue is empty and no type detection is running.
            if (taskList.size() == 0 && canStop) {
                stopSelf();
            }
        }

        private void startNextWaiting() {
            // Starts at most one other task, and only from WAITING.
            for (DownloadTask downloadTask : taskList) {
                // A task that failed once is left for the user, so two failing tasks don't start
                // each other again and again.
                if (downloadTask != this && !downloadTask.failed && downloadTask.getState() == WAITING) {
                    downloadTask.start();
                    return;
                }
            }
        }

        /**
         * Tagging the view with the task lets code holding only the view find the task again. The
         * button text follows the state, and NONE leaves the current text.
         */
        public void bindView(@NonNull View view) {
            this.view = view;
            //设置数据
            view.setTag(this);
            Button button = view.findViewById(R.id.item_download_button);
            button.setOnClickListener(this);
            switch (state) {
                case DOWNLOADING:
                    ProgressBar progressBar = view.findViewById(R.id.item_download_progressbar);
                    setProgressAsync(progressBar, (int) progress);
                    setButtonTextAsync(button, String.valueOf(progress));
                    break;
                case STOP:
                    setButtonTextAsync(button, "继续");
                    break;
                case WAITING:
                    setButtonTextAsync(button, "开始");
                    break;
                case NONE:
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // A click on a running task pauses it. A click on a STOP or WAITING task proceeds only
            // while the running count is below the cap. A click on a NONE task does nothing.
            switch (state) {
                case DOWNLOADING:
                    pause();
                    setButtonTextAsync((Button) view, "继续");
                    break;
                case STOP:
                    if (currentDownloadCount.get() == downloadTaskCount) {
                        Toast.makeText(getApplication(), "已达到同时任务最大值！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    resume();
                    setButtonTextAsync((Button) view, String.valueOf(progress));
                    break;
                case WAITING:
                    if (currentDownloadCount.get() == downloadTaskCount) {
                        Toast.makeText(getApplication(), "已达到同时任务最大值！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    start();
                    setButtonTextAsync((Button) view, String.valueOf(progress));
                    break;
            }
        }

        // 更新按钮文本
        public void setButtonTextAsync(Button button, String text) {
            // post() queues the change on the view's UI thread, so these setters can be called
            // from any thread.
            if (button == null) {
                return;
            }
            button.post(() -> setButtonText(button, text));
        }

        private static void setButtonText(@NonNull Button button, String text) {
            button.setText(text);
        }

        // 设置ProgressBar进度
        public void setProgressAsync(@NonNull ProgressBar progressBar, int progress) {
            // findViewById may return null despite the annotation, so the null check stays.
            if (progressBar == null) {
                return;
            }
            progressBar.post(() -> setProgressValue(progressBar, progress));
        }

        private static void setProgressValue(@NonNull ProgressBar progressBar, int progress) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * 网络状态变化 通知
     */
    public class NetWorkBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With an empty queue, no toast is shown.
            if (taskList.size() == 0) return;
            if (!NetworkUtils.isWifiConnected(DownloadService.this)) {
                for (DownloadTask downloadTask : taskList) {
                    if (downloadTask.getState() == DownloadTask.DOWNLOADING) {
                        downloadTask.pause();
                    }
                }
                Toast.makeText(DownloadService.this, "下载等待WiFi连接", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the main thread for DownloadTask objects posted to EventBus. Unlike addTask, it
     * neither checks for duplicates nor writes to the stored JSON.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addDownloadTask(DownloadTask downloadTask) {
        taskList.add(downloadTask);
        // The added task is started only when fewer tasks than the concurrency cap are running.
        if (currentDownloadCount.get() < downloadTaskCount) {
            downloadTask.start();
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Records the client's startId. When the download manager asks and the queue is empty with
        // no detection running, the service stops itself. Any subscriber still receives the
        // binder.
        if (intent != null && intent.hasExtra("startId")) {
            int id = intent.getIntExtra("startId", 0);
            binder.setStartId(id);
            if (id == CLIENT_ID_DOWNLOAD_ACTIVITY && taskList.size() == 0 && canStop) {
                stopSelf();
            }
            if (EventBus.getDefault().hasSubscriberForEvent(binder.getClass())) {
                EventBus.getDefault().post(binder);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so that exception is ignored.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (netWorkBroadcast != null) {
            try {
                unregisterReceiver(netWorkBroadcast);
            } catch (IllegalArgumentException ignored) {

            }
        }
        // On O and later the foreground notification goes away with the service. Before O, the
        // ongoing notification must be cancelled by the same ID used in notify.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            // 移除通知
            mNotificationManager.cancel(com.qq.e.R.string.app_name); // 这里使用的是通知ID

        }
    }

    /**
     * Removes the first stored entry whose "url" equals the given URL and saves the array. Entries
     * that fail to parse are skipped. Returns false when nothing matches, and then nothing is
     * written.
     */
    public boolean removeTaskJson(String url) {
        synchronized (jsonLock) {
            int position = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.getString("url").equals(url)) {
                        position = i;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (position == -1) return false;
            jsonArray.remove(position);
            SharedPreferences sp = XmlPreferences.open(this, "downloadTaskJson");
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("json", jsonArray.toString());
            edit.apply();
            return true;

        }
    }

}
