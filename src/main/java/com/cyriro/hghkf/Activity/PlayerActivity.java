/*
 * Runs one playback screen for episodes, live channels and torrent files on a DKVideoView backed
 * by ExoMediaPlayer. onCreate reads the intent and then either opens a channel list (openTv,
 * playTv) or hands one address to loadVideo, which sends it to the thunder service, to the sniffer
 * or straight to play. Episode choice and the next episode belong to the screen named by "from":
 * the player posts TabContext and PlayerContext events to it, and onPlayState calls playNext when
 * an episode completes. Broadcasts from the thunder service and the picture-in-picture button
 * arrive through the receiver, and the download service's binder arrives as an EventBus event. The
 * position, intro and outro of each title are kept in the player, jump and skip tables and read
 * back by the ProgressManager and the controller.
 */
package com.cyriro.hghkf.Activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyriro.hghkf.LocalServer.JarProxyServer;
import com.cyriro.hghkf.Service.DownloadService;
import com.cyriro.hghkf.Widget.DKVideoPlayer.DKVideoView;
import com.cyriro.hghkf.Widget.Danmu.DanmakuComponent;
import com.cyriro.hghkf.Widget.ThunderServer.ThunderLinkChecker;
import com.cyriro.hghkf.Widget.ThunderServer.ThunderService;
import com.wbtrans.usapp.omni.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ZenneLio.VideoTypeDetector;
import app.activity.AppDlnaActivity;
import app.download.item.DownloadItem;
import app.download.item.MatchCallback;
import app.download.item.SniffResponse;
import app.download.item.SnifferCallback;
import app.history.JumpDao;
import app.history.JumpItem;
import app.history.PlayerDao;
import app.history.PlayerRecord;
import app.history.SkipDao;
import app.history.SkipRecord;
import app.media.source.ExoMediaPlayer;
import app.player.model.PlayerContext;
import app.player.model.TabContext;
import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import app.service.AppDownloadService;
import app.startup.AppInitializer;
import app.support.SourceSupportChecker;
import utils.UrlDecryptor;
import xyz.doikki.videoplayer.controller.BaseVideoController;
import xyz.doikki.videoplayer.player.BaseVideoView;
import xyz.doikki.videoplayer.player.PlayerFactory;
import xyz.doikki.videoplayer.player.ProgressManager;

/**
 * 播放器页面：播放调用方给出的地址（intent 或 loadVideo），选集菜单与下一集交给启动它的页面
 * （"from" 标记，TabContext / PlayerContext 事件），播放进度、片头片尾记入数据库。
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Action of the pause/play button in picture in picture; the PendingIntent from enterPip sends
     * it to this package, and the receiver toggles playback.
     */
    public static final String ACTION_PIP_TOGGLE = "com.cyriro.hghkf.ACTION_PIP_TOGGLE";
    /**
     * The labels stored under "playerScale" in the settings; a label's position in this array is
     * the scale type given to the video view.
     */
    public static final String[] SCALES = {"默认比例", "16:9", "4:3", "填充屏幕", "原始比例", "居中裁剪"};

    /** The screens set mode, action or status to "resume" and post it when they come back. */
    public static ExitPipEvent playbackState = new ExitPipEvent("");

    /** Posted with the player's "from" tag when it leaves picture in picture. */
    public static class ExitPipEvent {
        public String mode;
        public String action = "";
        public String status = "";

        public ExitPipEvent(String mode) {
            this.mode = mode;
        }
    }

    public DKVideoView videoView;
    public BaseVideoController controller;
    public DanmakuComponent danmaku;
    public GridLayout menuGrid;
    public TextView titleView;
    public SharedPreferences settings;
    public PlayerDao playerDao;
    public JumpDao jumpDao;
    public SkipDao skipDao;
    public MatchCallback sniffer;
    /**
     * item is the episode key and from is the tag of the starting screen; label() joins name,
     * source and item to key the history table.
     */
    public String name, item, source, url, from, playType;
    public boolean live;
    /**
     * Non-null only in channel mode; tvIndex is the line now playing, and playNext and the menu
     * labels move through it.
     */
    public JSONArray tvList;
    public int tvIndex;
    /**
     * The headers of the last play call, passed on to the download task.
     */
    public Map playHeaders;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a missing action into "null", so the comparisons below cannot
            // throw.
            String action = String.valueOf(intent.getAction());
            if (action.equals(ACTION_PIP_TOGGLE)) {
                if (videoView.isPlaying()) videoView.pause();
                else videoView.resume();
            } else if (action.endsWith("ACTION_TASK_PLAY")) {
                titleView.setText(intent.getStringExtra("playName"));
                play(intent.getStringExtra("playLink"), null);
            } else if (action.endsWith("ACTION_TASK_LIST")) {
                // The files of the torrent, "name$index" joined with '#', become the episode menu.
                menuGrid.removeAllViews();
                // lastIndexOf keeps a '$' inside a file name: "a$b.mkv$2#c.mkv$3" gives the label
                // "a$b.mkv" with tag 2 and the label "c.mkv" with tag 3.
                for (String file : TextUtils.split(intent.getStringExtra("playList"), "#")) {
                    int cut = file.lastIndexOf('$');
                    addMenuLabel(file.substring(0, cut), Integer.parseInt(file.substring(cut + 1)));
                }
            } else {
                titleView.setText(intent.getStringExtra("status"));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the SDKs are ready before any view is inflated; later
        // calls return at once.
        AppInitializer.initSdks(getApplication());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        source = intent.getStringExtra("source");
        from = intent.getStringExtra("from");
        // A channel counts as live too, so channels save no position and load no danmaku.
        live = intent.getBooleanExtra("isLive", false) || intent.getBooleanExtra("isTv", false);
        settings = XmlPreferences.open(this, "setting");
        DatabasePathContext db = new DatabasePathContext(this);
        playerDao = new PlayerDao(db);
        jumpDao = new JumpDao(db);
        skipDao = new SkipDao(db);
        titleView = findViewById(R.id.player_title);
        menuGrid = findViewById(R.id.player_menu_grid);
        videoView = findViewById(R.id.player_video);
        videoView.setPlayerFactory(new PlayerFactory<ExoMediaPlayer>() {
            @Override
            public ExoMediaPlayer createPlayer(Context context) {
                return new ExoMediaPlayer(context);
            }
        });
        controller = new BaseVideoController(this) {
            @Override
            protected int getLayoutId() {
                return 0;
            }

            @Override
            protected void setProgress(int duration, int position) {
                // The outro (skip table, ms before the end) ends the episode early.
                Integer outro = name == null ? null : skipDao.getTimeByName(name);
                // With duration 1,500,000 ms and a stored outro of 90,000 ms, the episode ends
                // once position reaches 1,410,000.
                if (outro != null && outro > 0 && duration > 0 && position >= duration - outro) {
                    // Progress stops first so this check fires only once; STATE_PLAYING of the
                    // next episode starts progress again (onPlayState).
                    stopProgress();
                    playNext();
                }
            }
        };
        danmaku = new DanmakuComponent(this);
        controller.addControlComponent(danmaku);
        controller.setEnableOrientation(settings.getBoolean("orientation", true));
        videoView.setVideoController(controller);
        // Unlocked, a long press plays at the settings' long-touch speed until the finger lifts.
        controller.setOnLongClickListener(v -> {
            if (controller.isLocked()) return false;
            videoView.setSpeed(settings.getFloat("onLongTouchSpeed", 3.0f));
            return true;
        });
        // Lifting or cancelling the touch restores the normal speed; returning false leaves the
        // event to the controller, so the long click can still fire.
        controller.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                videoView.setSpeed(settings.getFloat("playerSpeed", 1.0f));
            return false;
        });
        // An unknown stored label gives indexOf -1, which max turns into 0, the default scale;
        // "4:3" gives 2.
        videoView.setScreenScaleType(Math.max(0, Arrays.asList(SCALES).indexOf(settings.getString("playerScale", SCALES[0]))));
        videoView.setProgressManager(new ProgressManager() {
            @Override
            public void saveProgress(String u, long progress) {
                savePosition(progress);
            }

            @Override
            public long getSavedProgress(String u) {
                if (live || name == null) return 0;
                // Resume where this episode stopped, but never inside the intro.
                Integer saved = playerDao.getPositionByLabel(label());
                Integer intro = jumpDao.getTimeByName(name);
                // Saved 30,000 ms and an intro of 90,000 ms start at 90,000; a missing value
                // counts as 0.
                return Math.max(saved == null ? 0 : saved, intro == null ? 0 : intro);
            }
        });
        videoView.addOnStateChangeListener(new BaseVideoView.SimpleOnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                onPlayState(playState);
            }
        });
        for (int id : new int[]{R.id.player_back, R.id.player_intro, R.id.player_outro, R.id.player_pip, R.id.player_next, R.id.player_cast, R.id.player_download}) {
            findViewById(id).setOnClickListener(this);
        }
        // closeNextButton hides only the next button; closeNextButtonAndItemMenu also hides the
        // episode menu below.
        if (intent.getBooleanExtra("closeNextButton", false) || intent.getBooleanExtra("closeNextButtonAndItemMenu", false)) {
            findViewById(R.id.player_next).setVisibility(View.GONE);
        }
        if (intent.getBooleanExtra("closeNextButtonAndItemMenu", false)) {
            findViewById(R.id.player_menu).setVisibility(View.GONE);
        }
        IntentFilter filter = new IntentFilter(ACTION_PIP_TOGGLE);
        filter.addAction("com.cyriro.hghkf.ACTION_TASK_PLAY");
        filter.addAction("com.cyriro.hghkf.ACTION_TASK_STATUS");
        filter.addAction("com.cyriro.hghkf.ACTION_TASK_LIST");
        // Not exported, so only broadcasts sent inside the app arrive here; the pip PendingIntent
        // is bound to this package.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Channels fill the menu themselves (openTv), so this path returns before loadVideo and
        // before the TabContext post.
        if (intent.getBooleanExtra("isTv", false)) {
            openTv(intent.getStringExtra("json"));
            return;
        }
        // hasJarHeader takes the headers that PresentationActivity keeps in a static; otherwise
        // the "header" extra is parsed, and a missing or bad one gives null.
        loadVideo(intent.getStringExtra("item"), intent.getStringExtra("episodePlayUrl"), intent.getStringExtra("url"),
                intent.getBooleanExtra("hasJarHeader", false) ? PresentationActivity.jarHeaders : parseHeader(intent.getStringExtra("header")),
                intent.getStringExtra("playType"), intent.getStringExtra("playType"));
        // The screen that started the player fills its episode menu.
        if (from != null) EventBus.getDefault().post(new TabContext(from, menuGrid, this));
    }

    /**
     * Plays one episode: a magnet or thunder link goes to the thunder service, an address of unknown
     * type is sniffed first with the caller's sniff settings, anything else plays at once.
     */
    public void loadVideo(String item, String episodePlayUrl, String url, Map headers, String sourceType, String playType) {
        // Releasing first stores the position of the episode that was playing.
        videoView.release();
        this.item = item;
        this.url = url;
        this.playType = playType;
        // An empty item shows the title alone; otherwise the item follows it without its source
        // prefix.
        titleView.setText(TextUtils.isEmpty(item) ? name : name + " " + PresentationActivity.stripSourcePrefix(item));
        // Thunder links keep the address in the url field, which playThunder reads.
        if (ThunderLinkChecker.isThunderLink(url)) {
            playThunder(0);
        } else if ("unknown".equals(playType) && VideoTypeDetector.getVideoFormat(url) == null && !SourceSupportChecker.isSupported(url)) {
            sniff(url);
        } else {
            play(url, headers);
        }
    }

    /** The thunder service streams file index of the torrent and broadcasts the list and the local link. */
    public void playThunder(int index) {
        // Each call restarts the stream with another file index of the same link; the menu labels
        // of the torrent list call it with their tags.
        Intent service = new Intent(this, ThunderService.class);
        service.putExtra("magnetUrl", url);
        service.putExtra("playIndex", index);
        startService(service);
    }

    public void sniff(String pageUrl) {
        // One sniffer is made on first use and reused for every later address; onDestroy destroys
        // it.
        if (sniffer == null) {
            sniffer = new MatchCallback(this, this, new LinearLayout(this));
            sniffer.setSniffListener(new SnifferCallback() {
                @Override
                public void onResponse(SniffResponse response) {
                    // A sniffed address plays with the headers the sniffer found for it.
                    play(response.getPlayUrl(), response.getHeaders());
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(PlayerActivity.this, error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete() {
                }
            });
        }
        Intent intent = getIntent();
        // The sniff rules come from the caller's intent extras; a missing wait time is 0.
        sniffer.enqueue(new DownloadItem(name, source, item, pageUrl,
                intent.getStringExtra("sniffTargetRegex"), intent.getStringExtra("sniffTargetExtensions"),
                intent.getStringExtra("sniffExcludeRegex"), intent.getStringExtra("sniffJavaScript"),
                intent.getStringExtra("sniffPlayUrl"), intent.getIntExtra("snifferWaitTime", 0)));
        Toast.makeText(this, "视频嗅探中！", Toast.LENGTH_SHORT).show();
    }

    public void play(String playUrl, Map headers) {
        // The old player is released before the new address is set, which also saves the old
        // episode's position through the ProgressManager.
        videoView.release();
        playHeaders = headers;
        // Without headers the plain setUrl is used; the map is otherwise passed through unchanged.
        if (headers == null) videoView.setUrl(playUrl);
        else videoView.setUrl(playUrl, (Map<String, String>) headers);
        videoView.start();
    }

    public void onPlayState(int state) {
        if (state == BaseVideoView.STATE_PREPARED) {
            // The speed is set again at each prepare, because every address starts a new player.
            videoView.setSpeed(settings.getFloat("playerSpeed", 1.0f));
            // The local servers' /media tells what plays: the danmaku server picks its category by the duration.
            JarProxyServer.setMediaInfo(name, item, videoView.getDuration());
            if (!live && !TextUtils.isEmpty(name)) {
                // Danmaku from the local danmaku server (LocalServer.DanmuApiServer).
                String episode = item == null ? "" : item.replaceAll("\\D+", "");
                // The name is URL-encoded, so spaces and Chinese text reach the local server
                // intact.
                danmaku.addDanmakuFromUrl("http://127.0.0.1:1314/danmu/auto?name=" + Uri.encode(name) + "&episode=" + episode);
            }
        } else if (state == BaseVideoView.STATE_PLAYING) {
            controller.startProgress();
        } else if (state == BaseVideoView.STATE_PLAYBACK_COMPLETED) {
            playNext();
        }
    }

    /** Live channels step to the next line; episodes are picked by the screen that started the player. */
    public void playNext() {
        // In channel mode the next line is played; otherwise the starting screen picks the next
        // episode, and with neither nothing happens.
        if (tvList != null) {
            playTv(tvIndex + 1);
        } else if (from != null) {
            EventBus.getDefault().post(new PlayerContext(from, item, this));
        }
    }

    public void openTv(String json) {
        try {
            JSONObject channel = new JSONObject(json);
            name = channel.optString("tvName");
            // A missing tvList or bad JSON throws, and the catch reports it with a toast.
            tvList = channel.getJSONArray("tvList");
            for (int i = 0; i < tvList.length(); i++) {
                // A line without tips is labelled by its 1-based position: index 0 gives "线路1".
                addMenuLabel(tvList.getJSONObject(i).optString("tvUrlTips", "线路" + (i + 1)), i);
            }
            playTv(0);
        } catch (Exception e) {
            Toast.makeText(this, "频道数据异常！", Toast.LENGTH_SHORT).show();
        }
    }

    /** A label of the player's own menu (channel lines, torrent files); its tag is the index. */
    public void addMenuLabel(String text, int index) {
        View label = getLayoutInflater().inflate(R.layout.item_menu_label, menuGrid, false);
        TextView textView = label.findViewById(R.id.item_menu_label);
        textView.setText(text);
        textView.setTag(index);
        textView.setOnClickListener(this);
        menuGrid.addView(label);
    }

    public void playTv(int index) {
        JSONObject line = tvList.optJSONObject(index);
        // Past the last line optJSONObject gives null, so tvIndex stays and only a toast is shown.
        if (line == null) {
            Toast.makeText(this, "没有下一集了！", Toast.LENGTH_SHORT).show();
            return;
        }
        tvIndex = index;
        String lineUrl = line.optString("tvUrl");
        if (line.optBoolean("encrypted", false)) lineUrl = UrlDecryptor.decrypt(lineUrl);
        // Lines are passed as "unknown" so an address of undetected format is sniffed first.
        loadVideo(line.optString("tvUrlTips"), null, lineUrl, null, "unknown", "unknown");
    }

    /** The "header" extra (history, favourites) is a JSON object of request headers, or empty. */
    public static Map parseHeader(String header) {
        // Null or empty gives null, and so does any parse failure; the episode then plays without
        // headers.
        if (TextUtils.isEmpty(header)) return null;
        try {
            JSONObject json = new JSONObject(header);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    public String label() {
        // A null part becomes "null" in the key, as Java string concatenation does.
        return name + "|" + source + "|" + item;
    }

    /** The history position of the current episode (player table, ms). */
    public void savePosition(long position) {
        if (live || name == null) return;
        PlayerRecord record = new PlayerRecord();
        record.setLabel(label());
        // The position is narrowed to int; the table stores milliseconds.
        record.setPosition((int) position);
        // One row per label: an existing row is updated; a new one gets the highest id plus one.
        Integer id = playerDao.getIdByLabel(label());
        if (id == null) {
            record.setId(playerDao.getMaxId() + 1);
            playerDao.insertPlayer(record);
        } else {
            record.setId(id);
            playerDao.updatePlayer(record);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dispatches the bar buttons and the menu labels; intro and outro fall to the last branch.
        if (id == R.id.player_back) {
            finish();
        } else if (id == R.id.player_next) {
            playNext();
        } else if (id == R.id.player_pip) {
            enterPip();
        } else if (id == R.id.player_cast) {
            cast();
        } else if (id == R.id.player_download) {
            // The service posts its binder with the player's id; the episode is added then.
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            Intent service = new Intent(this, AppDownloadService.class).putExtra("startId", DownloadService.CLIENT_ID_PLAYER_ACTIVITY);
            // From API 26 a background start of this service must be a foreground start.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(service);
            else startService(service);
        } else if (id == R.id.item_menu_label) {
            // The tag is an index: a channel line in channel mode, otherwise a file of the
            // torrent.
            if (tvList != null) playTv((Integer) v.getTag());
            else playThunder((Integer) v.getTag());
        } else if (name != null && videoView.getDuration() > 0) {
            // 片头: the intro ends here; 片尾: the outro is what is left from here.
            long position = videoView.getCurrentPosition();
            if (id == R.id.player_intro) {
                JumpItem jump = new JumpItem();
                jump.setName(name);
                jump.setTime((int) position);
                Integer jumpId = jumpDao.findIdByName(name);
                if (jumpId == null) {
                    // The id comes from the name's hash with the sign bit cleared, so it is never
                    // negative: a hash of -5 gives 2,147,483,643.
                    jump.setId(name.hashCode() & Integer.MAX_VALUE);
                    jumpDao.insert(jump);
                } else {
                    jump.setId(jumpId);
                    jumpDao.update(jump);
                }
            } else {
                SkipRecord skip = new SkipRecord();
                skip.setName(name);
                // Duration 1,500,000 ms at position 1,410,000 stores an outro of 90,000, which
                // setProgress reads.
                skip.setTime((int) (videoView.getDuration() - position));
                Integer skipId = skipDao.getIdByName(name);
                if (skipId == null) {
                    skip.setId(name.hashCode() & Integer.MAX_VALUE);
                    skipDao.insertSkip(skip);
                } else {
                    skip.setId(skipId);
                    skipDao.updateSkip(skip);
                }
            }
            Toast.makeText(this, "已记录", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The cast screen gets what plays and, when a detail or search page started the player and its
     * statics that resolve an episode are still there, that page's episodes
     * (PresentationActivity.sSourceMap, key to episode address) and the playing one.
     */
    public void cast() {
        // Not a leave of the user's: the player pauses instead of going to picture in picture.
        Intent intent = new Intent(this, AppDlnaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra("taskUrl", videoView.getPlayUrl()).putExtra("taskName", titleView.getText().toString())
                .putExtra("taskDuration", videoView.getDuration());
        Map<String, String> episodes = PresentationActivity.sSourceMap;
        // Episode keys are copied once; a missing map leaves the list empty, so no episode list is
        // sent.
        ArrayList<String> keys = episodes == null ? new ArrayList<>() : new ArrayList<>(episodes.keySet());
        // The episode list goes along only when the playing item is one of the page's keys and the
        // page's statics are all still set.
        if (from != null && keys.contains(item) && PresentationActivity.sCallback != null
                && PresentationActivity.cachedSource != null && PresentationActivity.sPresentationData != null) {
            ArrayList<String> names = new ArrayList<>();
            for (String key : keys) names.add(PresentationActivity.stripSourcePrefix(key));
            // Keys and values are read from the same map in a row, so their positions line up;
            // names are the keys without their source prefix.
            intent.putStringArrayListExtra("episodeKeys", keys).putStringArrayListExtra("episodeNames", names)
                    .putStringArrayListExtra("episodeUrls", new ArrayList<>(episodes.values()))
                    .putExtra("currentEpisodeIndex", keys.indexOf(item));
        }
        startActivity(intent);
    }

    /** The download service's binder, posted for the player's id: the playing episode becomes a task. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadServiceBinderToThisMethod(DownloadService.DownloadBinder binder) {
        String playUrl = videoView.getPlayUrl();
        // Binders started for other clients are ignored, as is a player with no address yet.
        if (binder.getStartId() != DownloadService.CLIENT_ID_PLAYER_ACTIVITY || playUrl == null) return;
        if (SourceSupportChecker.isSupported(playUrl)) {
            Toast.makeText(this, "暂不支持此来源视频下载！", Toast.LENGTH_SHORT).show();
            return;
        }
        String type = VideoTypeDetector.getVideoFormat(playUrl);
        // An address of unknown type is detected by the service.
        binder.addTask(type == null ? "undetermined" : type, true, name, source == null ? "" : source,
                TextUtils.isEmpty(item) ? item : PresentationActivity.stripSourcePrefix(item), playUrl, playHeaders, null);
        Toast.makeText(this, "已添加到下载列表！", Toast.LENGTH_SHORT).show();
    }

    public void enterPip() {
        // Picture in picture exists from Android 8.0; below it the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        PendingIntent toggle = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_PIP_TOGGLE).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        enterPictureInPictureMode(PipParamsFactory.createPipParamsBuilder()
                .setAspectRatio(new Rational(16, 9))
                .setActions(Collections.singletonList(RemoteActionFactory.createRemoteAction(
                        Icon.createWithResource(this, android.R.drawable.ic_media_pause), "播放/暂停", "播放/暂停", toggle)))
                .build());
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Going home while playing enters picture in picture unless the setting, on by default, is
        // off.
        if (settings.getBoolean("pictureInPicture", true) && videoView.isPlaying()) enterPip();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        int visibility = inPip ? View.GONE : View.VISIBLE;
        findViewById(R.id.player_bar).setVisibility(visibility);
        // A menu closed by the intent stays hidden when picture in picture ends.
        findViewById(R.id.player_menu).setVisibility(getIntent().getBooleanExtra("closeNextButtonAndItemMenu", false) ? View.GONE : visibility);
        // The screen that started the player brings its task back to the front.
        if (!inPip && from != null) EventBus.getDefault().post(new ExitPipEvent(from));
    }

    @Override
    public void onPause() {
        super.onPause();
        // In picture in picture the video keeps playing; otherwise leaving the screen pauses it.
        if (!isInPictureInPictureMode()) videoView.pause();
    }

    @Override
    public void onBackPressed() {
        // The video view handles back first; only when it returns false does the activity finish.
        if (!videoView.onBackPressed()) super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Releasing first saves the last position while the tables are still usable.
        videoView.release();
        danmaku.danmakuRelease();
        if (sniffer != null) sniffer.destroy();
        unregisterReceiver(receiver);
        // Unregistered only when download had registered it, since EventBus rejects unregistering
        // an unknown subscriber silently only when checked.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public static String stripHtmlTags(String html) {
        // Removes anything between angle brackets: "<b>EP1</b>" gives "EP1".
        return html == null ? null : html.replaceAll("<[^>]*>", "");
    }

    /** Episode keys compare without spaces, case or leading zeros: "第01集" and "第1集" match. */
    public static String normalizeKey(String key) {
        // Zeros are cut only where no digit precedes them and a digit follows: "第 01 集" gives
        // "第1集", "100" stays "100", and "00" gives "0".
        return key == null ? null : key.replaceAll("\\s+", "").toLowerCase().replaceAll("(?<!\\d)0+(?=\\d)", "");
    }

    /** Source names compare without spaces, punctuation or case: "线路 1（高清）" and "线路1高清" match. */
    public static String normalizeSourceName(String name) {
        // \p{Punct} covers ASCII punctuation and \p{P} the Unicode punctuation such as the
        // full-width parentheses.
        return name == null ? null : name.replaceAll("[\\s\\p{Punct}\\p{P}]+", "").toLowerCase();
    }
}
