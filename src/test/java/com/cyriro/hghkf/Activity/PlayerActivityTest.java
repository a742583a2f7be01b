/*
 * Drives the player screen under Robolectric by building AppPlayerActivity from Intents whose
 * extras imitate what a launching screen sends. It covers a local file played to its end, a magnet
 * link handed to ThunderService, a TV channel's lines, the cast and download buttons, the danmaku
 * lookup and the static key-normalising helpers. Each test then checks the views, EventBus events,
 * started services or activities and stored data the player leaves behind. Local-file tests play a
 * generated mp4 from mp4Of whose only track is timed text, and poll the main looper until playback
 * reaches STATE_PLAYING. The EventBus subscriber and the danmu.server property are undone in
 * finally blocks.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import xyz.doikki.videoplayer.player.BaseVideoView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import com.cyriro.hghkf.LocalServer.DanmuApiServer;
import com.cyriro.hghkf.Loopback;
import com.cyriro.hghkf.Service.DownloadService;
import com.cyriro.hghkf.Widget.Dlna.DlnaActivity;
import com.cyriro.hghkf.Widget.ThunderServer.ThunderService;
import com.wbtrans.usapp.omni.R;

import app.activity.AppDlnaActivity;
import app.activity.AppPlayerActivity;
import app.history.PlayerDao;
import app.player.model.PlayerContext;
import app.player.model.TabContext;
import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import app.searcher.AppBootstrap;
import app.service.AppDownloadService;
import app.source.PageItem;
import ZalteVik.FilterGroup;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** Stands in for the screen that started the player: it answers the menu and next-episode events. */
    public static class Host {
        /**
         * Collects events in arrival order: the first test expects the menu TabContext at index 0
         * and the next-episode PlayerContext at index 1.
         */
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onMenu(TabContext event) {
            events.add(event);
        }

        @Subscribe
        public void onNext(PlayerContext event) {
            events.add(event);
            // Answers at once by loading 第2集 from the current url with ?2 appended, so the test
            // can check the switch of item, title and play URL without a real episode list.
            event.getActivity().loadVideo("第2集", null, event.getActivity().url + "?2", null, "mp4", "mp4");
        }
    }

    @Test
    public void playsALocalMp4RecordsItsPositionAndAsksForTheNextEpisode() throws Exception {
        File mp4 = File.createTempFile("ep1", ".mp4");
        // A 1000 ms file, short enough for the polling below to see it play to the end.
        Files.write(mp4.toPath(), mp4Of(1000));
        // The danmaku server's outside APIs point at this machine, where nothing answers.
        System.setProperty("danmu.server", "http://127.0.0.1:9");
        Host host = new Host();
        // Registered before the activity is built, because the TabContext is read as events.get(0)
        // straight after setup.
        EventBus.getDefault().register(host);
        // name, source and item later form the history label 剧名|线路1|第1集, and from comes back as
        // the TabContext tab name and the PlayerContext name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPlayerActivity.class)
                .putExtra("name", "剧名").putExtra("source", "线路1").putExtra("item", "第1集")
                .putExtra("url", Uri.fromFile(mp4).toString()).putExtra("playType", "mp4").putExtra("from", "host-1");
        try {
            PlayerActivity player = Robolectric.buildActivity(AppPlayerActivity.class, intent).setup().get();
            assertEquals("host-1", ((TabContext) host.events.get(0)).getTabName());
            assertEquals(player.menuGrid, ((TabContext) host.events.get(0)).getGridLayout());
            // Up to 500 rounds, each moving the paused main looper's clock on by 5 ms and sleeping
            // 5 ms of real time, so delayed posts and anything outside the main looper can
            // progress; the assertion after the loop reports a timeout.
            for (int i = 0; i < 500 && player.videoView.getCurrentPlayState() != BaseVideoView.STATE_PLAYING; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
                Thread.sleep(5);
            }
            // A long press plays at the long-touch speed (3 unless set) until the finger lifts.
            assertEquals(BaseVideoView.STATE_PLAYING, player.videoView.getCurrentPlayState());
            player.controller.performLongClick();
            assertEquals(3f, player.videoView.getSpeed(), 0f);
            // An ACTION_UP event with zero times and coordinates is enough to end the long-touch
            // speed.
            player.controller.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
            assertEquals(1f, player.videoView.getSpeed(), 0f);
            // Waits in 20 ms steps until the second event, the next-episode PlayerContext sent
            // when the 1000 ms file ends, has arrived.
            for (int i = 0; i < 500 && host.events.size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            // Played to the end: the position is recorded (0, so the next visit starts over) and
            // the host is asked for the episode after 第1集.
            PlayerContext next = (PlayerContext) host.events.get(1);
            assertEquals("host-1", next.getName());
            assertEquals("第1集", next.getValue());
            // The history key is name|source|item of the episode that ended, read back through the
            // DAO over the activity's database path.
            assertEquals(Integer.valueOf(0), new PlayerDao(new DatabasePathContext(player)).getPositionByLabel("剧名|线路1|第1集"));
            assertEquals("第2集", player.item);
            // URL and title come from Host.onNext's loadVideo call; the title joins the name and
            // the new item with a space.
            assertEquals(Uri.fromFile(mp4) + "?2", player.videoView.getPlayUrl());
            assertEquals("剧名 第2集", player.titleView.getText().toString());
        } finally {
            // Undone in finally so a failed assertion leaves neither the subscriber nor the
            // property to later tests in the same process.
            EventBus.getDefault().unregister(host);
            System.clearProperty("danmu.server");
        }
    }

    @Test
    public void handsAMagnetLinkToTheThunderServiceAndPlaysWhatItStreams() {
        // No source and an empty item; with a magnet url the player starts ThunderService instead
        // of setting a play URL, as the null URL check confirms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPlayerActivity.class)
                .putExtra("name", "剧名").putExtra("item", "").putExtra("url", "magnet:?xt=urn:btih:abc").putExtra("playType", "mp4");
        PlayerActivity player = Robolectric.buildActivity(AppPlayerActivity.class, intent).setup().get();
        // Robolectric only records started services, so the test reads the recorded Intent instead
        // of running the service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ThunderService.class.getName(), service.getComponent().getClassName());
        assertEquals("magnet:?xt=urn:btih:abc", service.getStringExtra("magnetUrl"));
        assertEquals(null, player.videoView.getPlayUrl());
        // setPackage makes the broadcast explicit to this app, and idle() then runs the receiver
        // on the main looper; the title shows playName alone, without the show name.
        player.sendBroadcast(new Intent("com.cyriro.hghkf.ACTION_TASK_PLAY").setPackage(player.getPackageName())
                .putExtra("playName", "a.mp4").putExtra("playLink", "http://127.0.0.1:9/a.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:9/a.mp4", player.videoView.getPlayUrl());
        assertEquals("a.mp4", player.titleView.getText().toString());
        // The torrent's file list becomes the menu; a file picked there is streamed next.
        player.sendBroadcast(new Intent("com.cyriro.hghkf.ACTION_TASK_LIST").setPackage(player.getPackageName())
                .putExtra("playList", "a.mp4$0#c.mp4$2"));
        shadowOf(Looper.getMainLooper()).idle();
        // Two entries separated by # give two menu items.
        assertEquals(2, player.menuGrid.getChildCount());
        player.menuGrid.getChildAt(1).findViewById(R.id.item_menu_label).performClick();
        // Picking c.mp4, the second name$index pair, sends its own index 2 back to the service,
        // not its menu position 1.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("playIndex", -1));
    }

    @Test
    public void aTvChannelListsItsLinesAndNextTakesTheFollowingLine() {
        // Two lines of one channel: the menu gets one item per tvList entry and the first tvUrl
        // plays at once.
        String json = "{\"tvName\":\"频道\",\"tvList\":[{\"tvUrl\":\"http://127.0.0.1:9/1.m3u8\",\"tvUrlTips\":\"高清\"},"
                + "{\"tvUrl\":\"http://127.0.0.1:9/2.m3u8\",\"tvUrlTips\":\"标清\"}]}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPlayerActivity.class)
                .putExtra("playType", "unknown").putExtra("json", json).putExtra("isTv", true).putExtra("from", "tv");
        PlayerActivity player = Robolectric.buildActivity(AppPlayerActivity.class, intent).setup().get();
        assertEquals(2, player.menuGrid.getChildCount());
        assertEquals("http://127.0.0.1:9/1.m3u8", player.videoView.getPlayUrl());
        // player_next moves to the following line, and the title becomes tvName plus that line's
        // tvUrlTips.
        player.findViewById(R.id.player_next).performClick();
        assertEquals("http://127.0.0.1:9/2.m3u8", player.videoView.getPlayUrl());
        assertEquals("频道 标清", player.titleView.getText().toString());
    }

    @Test
    public void theCastAndDownloadControlsTakeThePlayingEpisode() throws Exception {
        // A LinkedHashMap, so the cast extras list episodes in insertion order and the playing key
        // 源[线路一]-第2集 sits at index 1.
        LinkedHashMap<String, String> episodes = new LinkedHashMap<>();
        episodes.put("源[线路一]-第1集", "p1");
        episodes.put("源[线路一]-第2集", "p2");
        // Set before the activity is built; the other PresentationActivity statics are set after
        // setup, which still works because the cast button uses them when clicked.
        PresentationActivity.sSourceMap = episodes;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPlayerActivity.class).putExtra("name", "剧名")
                .putExtra("source", "线路一").putExtra("item", "源[线路一]-第2集").putExtra("url", "http://127.0.0.1:9/2.mp4")
                .putExtra("playType", "mp4").putExtra("from", "host-2");
        PlayerActivity player = Robolectric.buildActivity(AppPlayerActivity.class, intent).setup().get();
        // What the detail page leaves for the cast screen to resolve an episode with.
        PresentationActivity.sCallback = new AppBootstrap(player, false, null);
        PresentationActivity.cachedSource = new PageItem(null, null, "剧名", null, null, null, null, null, null, null, null);
        PresentationActivity.sPresentationData = new FilterGroup("线路一", null, null, episodes, null);
        // The title drops the 源[线路一]- prefix from the item, leaving 剧名 第2集.
        assertEquals("剧名 第2集", player.titleView.getText().toString());
        player.findViewById(R.id.player_cast).performClick();
        Intent cast = shadowOf(player).getNextStartedActivity();
        assertEquals(AppDlnaActivity.class.getName(), cast.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/2.mp4", cast.getStringExtra("taskUrl"));
        assertEquals(Arrays.asList("源[线路一]-第1集", "源[线路一]-第2集"), cast.getStringArrayListExtra("episodeKeys"));
        // Names are the keys without that prefix, while keys and URLs come straight from the map.
        assertEquals(Arrays.asList("第1集", "第2集"), cast.getStringArrayListExtra("episodeNames"));
        assertEquals(Arrays.asList("p1", "p2"), cast.getStringArrayListExtra("episodeUrls"));
        assertEquals(1, cast.getIntExtra("currentEpisodeIndex", -1));

        player.findViewById(R.id.player_download).performClick();
        Intent service = shadowOf(player).getNextStartedService();
        assertEquals(DownloadService.CLIENT_ID_PLAYER_ACTIVITY, service.getIntExtra("startId", 0));
        // The recorded Intent is run through a real AppDownloadService by hand; it stores the task
        // in a JSON array under the downloadTaskJson preferences, with the item stripped to 第2集.
        Robolectric.buildService(AppDownloadService.class, service).create().startCommand(0, 1);
        JSONObject task = new JSONArray(XmlPreferences.open(player, "downloadTaskJson").getString("json", "[]")).getJSONObject(0);
        assertEquals("http://127.0.0.1:9/2.mp4|剧名|线路一|第2集",
                task.getString("url") + "|" + task.getString("name") + "|" + task.getString("source") + "|" + task.getString("item"));

        // 停止投屏 drops those statics: a later cast sends only what plays.
        DlnaActivity.Companion.clearSession();
        player.findViewById(R.id.player_cast).performClick();
        cast = shadowOf(player).getNextStartedActivity();
        assertEquals("http://127.0.0.1:9/2.mp4", cast.getStringExtra("taskUrl"));
        // Without the session statics the cast Intent carries the playing URL but no episode
        // lists.
        assertNull(cast.getStringArrayListExtra("episodeUrls"));
    }

    @Test
    public void preparedTheDanmakuServerTakesTheCategoryTheDurationGives() throws Exception {
        File mp4 = File.createTempFile("ep3", ".mp4");
        // 45 * 60 * 1000 gives 2,700,000 ms, written by mp4Of as the track duration at a timescale
        // of 1000.
        Files.write(mp4.toPath(), mp4Of(45 * 60 * 1000));
        Loopback loop = new Loopback();
        // The title search answers a film row, then a series: 45 minutes are a series' episode.
        loop.pages.put("/index", "{\"data\":{\"longData\":{\"rows\":[{\"cat_name\":\"电影\",\"playlinks\":{\"qq\":\"https://v.qq.com/x/m.html\"}},"
                + "{\"cat_name\":\"电视剧\",\"seriesPlaylinks\":[{\"url\":\"https://v.qq.com/x/e1.html\"},{\"url\":\"https://v.qq.com/x/e2.html\"},"
                + "{\"url\":\"https://v.qq.com/x/e3.html\"}]}]}}}");
        // The property sends the danmaku server's outside requests to the loopback, which records
        // each requested path in asked.
        System.setProperty("danmu.server", loop.base);
        // The process starts the server once, and Robolectric ends the application after each test.
        DanmuApiServer.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPlayerActivity.class).putExtra("name", "剧名")
                .putExtra("item", "第3集").putExtra("url", Uri.fromFile(mp4).toString()).putExtra("playType", "mp4");
        try {
            PlayerActivity player = Robolectric.buildActivity(AppPlayerActivity.class, intent).setup().get();
            for (int i = 0; i < 500 && player.videoView.getCurrentPlayState() != BaseVideoView.STATE_PLAYING; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
                Thread.sleep(5);
            }
            // Waits for the first request whose path starts with /?, whose query must carry e3's
            // page URL-encoded as UTF-8.
            Loopback.waitFor(() -> loop.asked.stream().anyMatch(u -> u.startsWith("/?")));
            assertEquals("/?url=" + URLEncoder.encode("https://v.qq.com/x/e3.html", "UTF-8"),
                    loop.asked.stream().filter(u -> u.startsWith("/?")).findFirst().orElse(null));
        } finally {
            System.clearProperty("danmu.server");
            loop.stop();
        }
    }

    @Test
    public void comparesEpisodeKeysAndSourceNamesLoosely() {
        // Spaces and leading zeros in the number don't change the key: 第 01 集 matches 第1集, and
        // 第010集 matches 第10集.
        assertEquals(PlayerActivity.normalizeKey("第1集"), PlayerActivity.normalizeKey("第 01 集"));
        assertEquals(PlayerActivity.normalizeKey("第10集"), PlayerActivity.normalizeKey("第010集"));
        // Source names ignore spaces and full-width parentheses; stripHtmlTags keeps the text and
        // the space between tags.
        assertEquals(PlayerActivity.normalizeSourceName("线路1高清"), PlayerActivity.normalizeSourceName("线路 1（高清）"));
        assertEquals("简介 正文", PlayerActivity.stripHtmlTags("<p>简介 <b>正文</b></p>"));
    }

    /** An mp4 of ms milliseconds holding one timed-text sample (no decoder needed to play it). */
    static byte[] mp4Of(int ms) throws Exception {
        byte[] ftyp = box("ftyp", bytes("isom"), ints(0x200), bytes("isom"));
        // The first moov is built with offset 0 only to learn its length; the offset is one
        // fixed-size int, so the second build has the same length.
        byte[] moov = moov(0, ms);
        byte[] sample = {0, 2, 'h', 'i'};
        // The real offset is ftyp plus moov plus the 8-byte mdat header, which is where the 4
        // sample bytes begin.
        moov = moov(ftyp.length + moov.length + 8, ms);
        return concat(ftyp, moov, box("mdat", sample));
    }

    /**
     * Builds a one-track movie box whose single timed-text sample lasts ms ticks at timescale
     * 1000, stored as one chunk at chunkOffset.
     */
    static byte[] moov(int chunkOffset, int ms) throws Exception {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000), new byte[]{1, 0}, new byte[10], matrix, new byte[24], ints(2));
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, ms, 0, 0, 0, 0), matrix, ints(0, 0));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, ms), new byte[]{0x55, (byte) 0xc4, 0, 0});
        byte[] hdlr = box("hdlr", ints(0, 0), bytes("text"), new byte[13]);
        byte[] tx3g = box("tx3g", new byte[6], new byte[]{0, 1}, new byte[30]);
        // stsz lists one sample of 4 bytes, the size of the sample array in mp4Of, and stco points
        // the only chunk at chunkOffset.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), tx3g), box("stts", ints(0, 1, 1, ms)),
                box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, 1, 4)), box("stco", ints(0, 1, chunkOffset)));
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", stbl))));
    }

    /**
     * A box is a 4-byte size counting its own 8-byte header, then the 4-character type, then the
     * body; the mdat holding the 4-byte sample is 12 bytes.
     */
    static byte[] box(String type, byte[]... parts) throws Exception {
        byte[] body = concat(parts);
        return concat(ints(body.length + 8), bytes(type), body);
    }

    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        // ByteBuffer writes big-endian by default, 4 bytes per value.
        for (int v : values) buffer.putInt(v);
        return buffer.array();
    }

    static byte[] bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }
}
