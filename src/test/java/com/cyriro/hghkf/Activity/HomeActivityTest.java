/*
 * Exercises the home screen and its tab fragments under Robolectric against a local HTTP server
 * from Loopback, whose pages map is filled before each activity is built. setUp points the
 * websearch.prefix system property at the server and serves a config with one category, plus a
 * category page whose embedded list state holds two cards and two filter rows. Tests override
 * those pages or add more with serve. Preferences and databases are seeded through XmlPreferences
 * and the DAOs before the activity is set up. Results that arrive later are awaited by polling
 * with waitFor; the main looper is idled directly where a dialog or tab is involved.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyriro.hghkf.Loopback.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import DorveLix.ServerConfig;
import PelsaNia.MoreFragment;
import PelsaNia.PagesFragment;
import app.activity.AppHomeActivity;
import app.activity.AppPresentationActivity;
import app.activity.AppSubscribeActivity;
import app.fragment.UserFragment;
import app.history.EnshrineDao;
import app.history.FolderInfo;
import app.history.HistoryDao;
import app.history.HistoryItem;
import app.history.PlayerDao;
import app.history.PlayerRecord;
import app.prefs.DatabasePathContext;
import app.prefs.StorageDirs;
import app.prefs.XmlPreferences;
import app.activity.AppPlayerActivity;
import PelsaNia.TvChannelFragment;
import fragment.ShortVideoFragment;

import com.cyriro.hghkf.Loopback;
import com.wbtrans.usapp.omni.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * A new server for each test, stopped in tearDown, so pages changed by one test do not carry
     * into the next.
     */
    private Loopback web;
    private String base;

    @Before
    public void setUp() throws Exception {
        // base is the server's root URL. Every URL written into served pages is built from it, so
        // links lead back to this server.
        web = new Loopback();
        base = web.base;
        // Set before any activity is built. The filter test expects category URLs of the form base
        // plus a host path, so requests meant for outside hosts reach the loopback server.
        System.setProperty("websearch.prefix", base + "/");
        // The config server: one category page, served below, no forbidden titles, no tips, and the
        // short-video search page whose links lead to a video list page.
        serve("/Config.json", "{\"home\":[[\"剧集\",\"" + base + "/list\"]],\"forbid\":{},\"inform\":[],\"setting\":{},"
                + "\"fast\":{\"searchUrl\":\"" + base + "/fast?p={Page}\",\"searchUseOkhttp\":true,\"searchRegex\":\"href=\\\"([^\\\"]+)\\\"\"},"
                + "\"renew\":{\"url\":\"" + base + "/app.apk\"}}");
        // The category data sits in a window.__INITIAL_STATE__ script. results gives two cards,
        // Show B with an empty score. filter_list gives two filter rows: zone with four options,
        // selected -1, and style with two.
        serve("/list", "<script>window.__INITIAL_STATE__={\"list\":{\"searchData\":{\"$params\":{\"start\":\"0\"},"
                + "\"results\":[{\"v_picurl\":\"" + base + "/a.jpg\",\"name\":\"Show A\",\"url\":\"/v?id=1\",\"doctype\":\"3\",\"score\":\"8.5\",\"year\":\"2020\"},"
                + "{\"v_picurl\":\"" + base + "/b.jpg\",\"name\":\"Show B\",\"url\":\"/v?id=2\",\"doctype\":\"3\",\"score\":\"\",\"year\":\"2021\"}],"
                + "\"list\":{\"filter_list\":[{\"option_name\":\"zone\",\"selected\":\"-1\",\"option_list\":[\"内地\",\"美国\",\"日本\",\"韩国\"]},"
                + "{\"option_name\":\"style\",\"selected\":\"0\",\"option_list\":[\"喜剧\",\"爱情\"]}]}}}};(function(){})()</script>");
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * Replaces any earlier body for the same path, which is how tests override the pages served by
     * setUp.
     */
    private void serve(String path, String body) {
        web.pages.put(path, body);
    }

    /**
     * Reads the label of each bottom bar child in child order, so the returned list follows the
     * tab order.
     */
    private static List<String> tabTitles(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        LinearLayout bar = home.binding.bottomBarParent;
        for (int i = 0; i < bar.getChildCount(); i++) {
            titles.add(((TextView) bar.getChildAt(i).findViewById(R.id.item_buttombar_text)).getText().toString());
        }
        return titles;
    }

    @Test
    public void homeShowsTheTabsTheSettingsGive() {
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        // With default settings the bar has three tabs and the middle one, index 1, starts
        // selected.
        assertEquals(List.of("速看", "首页", "我的"), tabTitles(home));
        assertEquals(1, home.viewPager.getCurrentItem());

        // commit writes synchronously, so the activity built on the next line reads the new flags
        // during setup.
        SharedPreferences.Editor setting = XmlPreferences.open(RuntimeEnvironment.getApplication(), "setting").edit();
        setting.putBoolean("closeSpeedPlay", true).putBoolean("closeTV", false).commit();
        home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        // With short video off and TV on, the tab set changes and the first tab, index 0, starts
        // selected.
        assertEquals(List.of("首页", "直播", "我的"), tabTitles(home));
        assertEquals(0, home.viewPager.getCurrentItem());
        // A tab in the bar selects its page.
        home.binding.bottomBarParent.getChildAt(2).performClick();
        assertEquals(2, home.viewPager.getCurrentItem());
    }

    /**
     * Keeps the last PagesFragment among the activity's fragments. It then waits until that
     * fragment has a child and returns the first child as the category page.
     */
    private static MoreFragment category(HomeActivity home) throws Exception {
        PagesFragment pages = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof PagesFragment) pages = (PagesFragment) f;
        }
        // Copied into a new local because the lambda below needs an effectively final variable,
        // and pages is reassigned in the loop.
        PagesFragment category = pages;
        waitFor(() -> !category.getChildFragmentManager().getFragments().isEmpty());
        return (MoreFragment) category.getChildFragmentManager().getFragments().get(0);
    }

    private static MoreFragment firstCategory(HomeActivity home) throws Exception {
        MoreFragment more = category(home);
        // Waits until both served cards are in titles, not just until an adapter is attached, so
        // callers see a loaded page.
        waitFor(() -> more.recyclerView.getAdapter() != null && more.titles.size() == 2);
        return more;
    }

    @Test
    public void categoryPageFromTheConfigShowsItsCardsAndACardOpensTheDetailPage() throws Exception {
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        MoreFragment more = firstCategory(home);

        RecyclerView list = more.recyclerView;
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind view holders, so a
        // card can be fetched by adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Header count plus one skips the header rows and lands on the second card, Show B.
        View card = list.findViewHolderForAdapterPosition(more.recyclerView.getHeaderCount() + 1).itemView;
        assertEquals("Show B", ((TextView) card.findViewById(R.id.video_card_name)).getText().toString());
        // Show B's score is empty in the served page, so its info line is expected to read 未知.
        assertEquals("未知", ((TextView) card.findViewById(R.id.video_card_info)).getText().toString());

        card.performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(AppPresentationActivity.class.getName(), detail.getComponent().getClassName());
        // The card's relative url /v?id=2 must be opened as an absolute https URL on a fixed host,
        // not on the loopback base.
        assertEquals("https://wapv.sogou.com/v?id=2", detail.getStringExtra("url"));
        assertEquals("Show B", detail.getStringExtra("title"));
    }

    @Test
    public void categoryPageShowsItsFiltersAndAFilterAndTheNextPageLoad() throws Exception {
        // J09: the filter rows and quick picks of the page; a quick pick loads the filtered list, a pull-up the next page
        serve("/wapv.sogou.com/list", web.pages.get("/list").replace("Show A", "Show C"));
        // The classlist endpoint returns one more card, Show D, which the pull-up below is
        // expected to append.
        serve("/wapv.sogou.com/napi/video/classlist", "{\"listData\":{\"results\":[{\"v_picurl\":\"\",\"name\":\"Show D\",\"url\":\"/v?id=4\",\"doctype\":\"0\",\"year\":\"2022\"}]}}");
        MoreFragment more = firstCategory(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        assertEquals(View.VISIBLE, more.filterHeader.getVisibility());
        // Two filter rows come from filter_list. The four quick picks match the count of the zone
        // row's options.
        assertEquals(2, more.filterLayout.getChildCount());
        assertEquals(4, more.rapidScreeningLayout.getChildCount());

        // The first quick pick is 内地, and the reloaded url must add zone=内地, URL-encoded, after
        // start=0.
        more.rapidScreeningLayout.getChildAt(0).performClick();
        waitFor(() -> more.titles.size() == 2 && !more.isLoading);
        assertEquals(base + "/wapv.sogou.com/list?start=0&zone=" + URLEncoder.encode("内地", "utf-8"), more.url);
        // Each pair is an action and a y value at x 10. Pressing at y 1000, moving to 100 twice
        // and releasing is an upward drag of 900 pixels, which is expected to load the next page.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 1000}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            more.swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
        waitFor(() -> more.titles.size() == 3);
        // The filtered page had Show A replaced by Show C, and the next page appends Show D after
        // the two existing cards.
        assertEquals(List.of("Show C", "Show B", "Show D"), more.titles);
    }

    @Test
    public void aCategoryWhoseUrlFailsShowsTheSpareUrlsCards() throws Exception {
        // J10: a three-part entry is {title, spare URL, URL}
        serve("/Config.json", web.pages.get("/Config.json").replace("/list\"]", "/list\",\"" + base + "/gone\"]"));
        // The entry becomes title, base/list, base/gone. /gone has no page, so the load fails and
        // the cards come from the spare /list.
        MoreFragment more = firstCategory(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        assertTrue(more.usingSpareUrl);
        assertEquals("Show A", more.titles.get(0));
    }

    @Test
    public void aCategoryWithNoForbidConfigShowsTheSpareUrlsCards() throws Exception {
        // The same fallback, now with the forbid key removed from the config. Both spare cards
        // must still load.
        serve("/Config.json", web.pages.get("/Config.json").replace("\"forbid\":{},", "")
                .replace("/list\"]", "/list\",\"" + base + "/gone\"]"));
        MoreFragment more = firstCategory(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        assertTrue(more.usingSpareUrl);
        assertEquals(List.of("Show A", "Show B"), more.titles);
    }

    @Test
    public void aHomeListWithoutPageEntriesShowsTheBuiltInPages() throws Exception {
        // The home list holds an object with only a title, instead of an array of title and URL.
        serve("/Config.json", web.pages.get("/Config.json").replace("[[\"剧集\",\"" + base + "/list\"]]", "[{\"title\":\"剧集\"}]"));
        MoreFragment more = category(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        PagesFragment pages = (PagesFragment) more.getParentFragment();
        // The page is expected to fall back to four built-in entries, each a String array, the
        // first titled 剧集.
        assertEquals(4, pages.pages.size());
        assertEquals("剧集", ((String[]) pages.pages.get(0))[0]);
    }

    @Test
    public void aPullUpOnAPageWithoutListStateLeavesTheListUsable() throws Exception {
        // A page without the __INITIAL_STATE__ script gives the category no list state to page
        // from.
        serve("/list", "<html>no state</html>");
        MoreFragment more = category(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        waitFor(() -> more.recyclerView.getAdapter() != null && !more.isLoading);
        more.loadNextPage();
        // isRequesting must be back to false after loadNextPage, or later pull-ups would stay
        // blocked.
        assertFalse(more.isRequesting);
    }

    @Test
    public void aTapOnTheTipsAfterAFailedLoadShowsTheCardsWithoutTheTips() throws Exception {
        // The config server down: the tips show over the built-in first page. The server back,
        // a tap loads the page.
        String config = web.pages.remove("/Config.json");
        // With Config.json removed the config fetch fails. Its body is kept in config and served
        // again once the tips show.
        MoreFragment more = category(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        waitFor(() -> more.errorTipsLayout.getVisibility() == View.VISIBLE);
        serve("/Config.json", config);
        String item = "{\"id\":\"%d\",\"title\":\"Show %d\",\"pic\":{\"normal\":\"\"},\"rating\":{\"value\":\"8\"},\"year\":\"2020\"}";
        // Two items in the recommend response format, Show 1 and Show 2, are what the tap on the
        // tips is expected to load.
        serve("/m.douban.com/rexxar/api/v2/tv/recommend", "{\"items\":[" + String.format(item, 1, 1) + "," + String.format(item, 2, 2) + "]}");
        more.errorTipsLayout.performClick();
        waitFor(() -> more.titles.size() == 2 && !more.isLoading);
        // The tips must be hidden once the reload has filled the list.
        assertEquals(View.GONE, more.errorTipsLayout.getVisibility());
    }

    @Test
    public void mineTabShowsTheHistoryAndFavouritesCounts() throws Exception {
        // Two history rows and one favourite are written straight to the databases before the
        // screen opens.
        DatabasePathContext db = new DatabasePathContext(RuntimeEnvironment.getApplication());
        HistoryDao history = new HistoryDao(db);
        for (String name : new String[]{"A", "B"}) {
            HistoryItem item = new HistoryItem();
            item.setId(history.getMaxId() + 1);
            item.setName(name);
            history.insert(item);
        }
        EnshrineDao favourites = new EnshrineDao(db);
        FolderInfo info = new FolderInfo();
        info.setCount(favourites.getMaxId() + 1);
        info.setName("C");
        favourites.insert(info);

        UserFragment mine = mineTab(Robolectric.buildActivity(AppHomeActivity.class).setup().get());
        // The mine tab shows the counts as text: 2 for the history rows and 1 for the favourite.
        assertEquals("2", ((TextView) mine.rootView.findViewById(R.id.fragment_user_history_count)).getText().toString());
        assertEquals("1", ((TextView) mine.rootView.findViewById(R.id.fragment_user_enshrine_count)).getText().toString());
    }

    /**
     * Serves a subscription document with one section holding the given JSON list. It then stores
     * that document as the only subscription, named t and marked usable.
     */
    private void subscribe(String section, String list) throws Exception {
        serve("/sub.json", "{\"" + section + "\":" + list + "}");
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "subscribe").edit()
                .putString("subscribeInfo", "{\"t\":{\"url\":\"" + base + "/sub.json\",\"usable\":true}}").commit();
    }

    @Test
    public void shortVideoTabShowsTheFoundPagesCardsAndTheSubscribedChipsAndATapPlaysThem() throws Exception {
        // The search page yields the links 8 and /7. The test serves them as detail pages 7 and 8
        // under a fixed host path: 7 now, 8 later for the refresh.
        serve("/fast", "<a href=\"8\">8</a><a href=\"/7\">7</a>");
        // The detail page gives an uploader name and avatar and one clip with url, cover and
        // duration. The clip's text is 《Show A》片段, and the card is expected to be titled Show A.
        serve("/jingyan.baidu.com/showlist/detail/7", "<div class=\"ident-info-nickname ident-over\">Uploader</div>"
                + "<div class=\"ident-img\" style=\"background:url(" + base + "/u.jpg)\"></div>"
                + "<div class=\"item-wrap\"><div data-url=\"" + base + "/v1.mp4\"><p class=\"video-abstract spec-desc-elem\">《Show A》片段</p>"
                + "<img src=\"" + base + "/c.jpg\"><span class=\"duration\">01:30</span></div></div>");
        // One subscribed short-video chip pointing at a live m3u8 stream.
        subscribe("fastVideoList", "[{\"fvName\":\"Clip\",\"fvUrl\":\"" + base + "/c.m3u8\",\"extensions\":\"m3u8\",\"isLive\":true}]");
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        // In the default tab set the short-video fragment is at index 0.
        ShortVideoFragment fast = (ShortVideoFragment) home.fragments.get(0);
        home.viewPager.setCurrentItem(0);
        // Three list children are expected; the clicks below use index 1 as the clip card and
        // index 2 as the footer.
        waitFor(() -> fast.listLayout.getChildCount() == 3 && fast.flowLayout.getChildCount() == 1);

        fast.listLayout.getChildAt(1).performClick();
        Intent card = shadowOf(home).getNextStartedActivity();
        assertEquals(AppPlayerActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("Show A", card.getStringExtra("name"));
        assertEquals(base + "/v1.mp4", card.getStringExtra("url"));
        // The from extra ties the started player to this fragment's sessionId.
        assertEquals(fast.sessionId, card.getStringExtra("from"));

        fast.flowLayout.getChildAt(0).findViewById(R.id.item_flow_name).performClick();
        Intent chip = shadowOf(home).getNextStartedActivity();
        assertEquals("Clip", chip.getStringExtra("name"));
        assertEquals(base + "/c.m3u8", chip.getStringExtra("url"));
        // The chip passes its extensions value as playType and its isLive flag as a boolean extra.
        assertEquals("m3u8", chip.getStringExtra("playType"));
        assertTrue(chip.getBooleanExtra("isLive", false));

        // J11: 换一换 in the footer loads the next found page
        serve("/jingyan.baidu.com/showlist/detail/8", web.pages.get("/jingyan.baidu.com/showlist/detail/7").replace("Show A", "Show E"));
        // Clicking the footer loads detail page 8, so the card at index 1 turns into Show E while
        // the child count stays at three.
        fast.listLayout.getChildAt(2).performClick();
        waitFor(() -> fast.listLayout.getChildCount() == 3
                && "Show E".contentEquals(((TextView) fast.listLayout.getChildAt(1).findViewById(R.id.item_short_video_item_name)).getText()));
    }

    @Test
    public void liveTabListsTheSubscribedChannelsAndATapPlaysOne() throws Exception {
        // CH1 is a Normal channel with one stream. CH2 has uiType NotEPG and no streams. One child
        // is expected in the normal channel layout and one in the flow layout.
        String channel = "{\"tvName\":\"CH1\",\"uiType\":\"Normal\",\"tvLogo\":\"" + base + "/l.png\",\"epgIndex\":\"cctv1\","
                + "\"tvList\":[{\"tvUrl\":\"" + base + "/1.m3u8\",\"tvUrlTips\":\"HD\"}]}";
        subscribe("televisionList", "[" + channel + ",{\"tvName\":\"CH2\",\"uiType\":\"NotEPG\",\"tvList\":[]}]");
        // closeTV false puts the live tab into the bar, and its fragment is expected at index 2.
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "setting").edit().putBoolean("closeTV", false).commit();
        // The controller is kept so the activity can be paused, stopped and destroyed at the end
        // of the test.
        org.robolectric.android.controller.ActivityController<AppHomeActivity> screen = Robolectric.buildActivity(AppHomeActivity.class).setup();
        HomeActivity home = screen.get();
        TvChannelFragment tv = (TvChannelFragment) home.fragments.get(2);
        home.viewPager.setCurrentItem(2);
        waitFor(() -> tv.normalChannelLayout.getChildCount() == 1 && tv.flowLayout.getChildCount() == 1);
        assertEquals("CH1", ((TextView) tv.normalChannelLayout.findViewById(R.id.item_tv_normal_name)).getText().toString());

        tv.normalChannelLayout.findViewById(R.id.item_tv_normal_parent).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(AppPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("isTv", false));
        // The json extra must equal the channel's compact JSONObject form, not the raw string with
        // its original layout.
        assertEquals(new org.json.JSONObject(channel).toString(), play.getStringExtra("json"));

        // A list still loading when the screen closes arrives after the fragment has left it.
        app.json.SubscribeManager.getInstance(home).reinitialize(false);
        // loading is set by hand before loadData. The wait below needs it to fall back to false
        // even though the screen is destroyed first.
        tv.loading = true;
        tv.loadData();
        screen.pause().stop().destroy();
        waitFor(() -> !tv.loading);
    }

    /**
     * Searches every dialog shown so far, not only the latest, for the one whose alertTitle
     * matches, and fails the test if none does.
     */
    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.alertTitle);
            if (t != null && title.contentEquals(t.getText())) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Consumes the next started activity and checks that it is the subscribe screen with the given
     * extra.
     */
    private static void assertOpensSubscribe(HomeActivity home, String extra, String value) {
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AppSubscribeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(value, next.getStringExtra(extra));
    }

    @Test
    public void homeStartStoresThePushedSettingsAndMergesThePushedSubscriptions() throws Exception {
        // J06: pushToNewUser passes the gate for a user whose data is not stale
        serve("/push.json", "{\"setting\":{\"pushToNewUser\":true,\"update\":\"s1\",\"maxTvboxSubscriptions\":5,\"playerSpeed\":1.5},"
                + "\"subscribe\":{\"pushToNewUser\":true,\"update\":\"u1\",\"push\":[{\"name\":\"Box\",\"type\":\"tvbox\",\"link\":\""
                + base + "/box.json\"},{\"name\":\"New\",\"link\":\"EkanPro://e30=\"}]}}");
        // The server list is reduced to one local entry, so the push document is read from the
        // loopback server.
        ServerConfig.activeServers = new String[][]{{"local", base + "/push.json"}};
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        SharedPreferences setting = XmlPreferences.open(home, "setting");
        SharedPreferences subscribe = XmlPreferences.open(home, "subscribe");
        // Both update markers must be stored before the other pushed values are checked.
        waitFor(() -> "s1".equals(setting.getString("update", "")) && "u1".equals(subscribe.getString("update", "")));
        assertEquals(5, setting.getInt("maxTvboxSubscriptions", 3));
        assertEquals(1.5f, setting.getFloat("playerSpeed", 1f), 0);
        // pushToNewUser acts only as a gate and must not be copied into the settings.
        assertFalse(setting.contains("pushToNewUser"));
        // The tvbox push becomes a subscription keyed by its name, with its link stored as url and
        // marked usable.
        JSONObject box = new JSONObject(subscribe.getString("subscribeInfo", "{}")).getJSONObject("Box");
        assertEquals(base + "/box.json", box.getString("url"));
        assertTrue(box.getBoolean("usable"));
        // an unknown subscription is handed to the subscribe screen
        Intent next = shadowOf(home).getNextStartedActivity();
        // The untyped EkanPro entry reaches the subscribe screen inside a JSON array in the
        // subscribes extra.
        assertEquals("New", new JSONArray(next.getStringExtra("subscribes")).getJSONObject(0).getString("name"));
    }

    @Test
    public void aSubscriptionLinkOnTheClipboardIsOfferedAtResumeAndAddedOnConfirm() {
        // J07
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // After setup, idleFor advances the main looper by one second, so the offer dialog the
        // test expects has had time to appear.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "EkanPro://e30="));
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog("剪贴板发现订阅").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensSubscribe(home, "subscribe", "EkanPro://e30=");
        // Confirming must also set the clipboard to an empty text.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aScannedLinkOpensTheSubscribeScreenAndAScannedUrlTheBrowser() {
        // J08: the scan icon of the home page starts the scanner; its result comes back as codedContent
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        home.findViewById(R.id.action_bar_scan).performClick();
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        // Delivers the scanner's reply, with codedContent holding a subscription link.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "EkanPro://e30="));
        assertOpensSubscribe(home, "subscribe", "EkanPro://e30=");

        // Calls onActivityResult directly with an http URL as codedContent, which must open a
        // browser through ACTION_VIEW with that URL as data.
        home.onActivityResult(1122, Activity.RESULT_OK, new Intent().putExtra("codedContent", base + "/page"));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/page", browser.getDataString());
    }

    /**
     * Selects the last page, which is 我的 in both tab sets the first test checks. It idles the main
     * looper so the page is created, then returns it.
     */
    public static UserFragment mineTab(HomeActivity home) {
        home.viewPager.setCurrentItem(home.fragments.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        return (UserFragment) home.fragments.get(home.fragments.size() - 1);
    }

    @Test
    public void mineShareSendsTheShareLinkWithMySubscriptions() throws Exception {
        // Two subscriptions: a tvbox one with a url, and one whose subscribeLinkObject holds the
        // url.
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "subscribe").edit().putString("subscribeInfo", new JSONObject()
                .put("tv", new JSONObject().put("type", "tvbox").put("url", base + "/tv.json"))
                .put("mine", new JSONObject().put("subscribeLinkObject", new JSONObject().put("url", base + "/sub.json"))).toString()).commit();
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        mineTab(home).rootView.findViewById(R.id.user_shared).performClick();
        // Polls until an activity start is queued, because the share intent is not started within
        // the click.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the share URL with the Base64 update APK link as download, then &subscribe=
        // and the Base64 subscription link.
        String[] text = send.getStringExtra(Intent.EXTRA_TEXT).split("&subscribe=");
        Base64.Encoder b64 = Base64.getEncoder();
        assertEquals(ServerConfig.getShareUrl() + "?download=" + b64.encodeToString((base + "/app.apk").getBytes(StandardCharsets.UTF_8)), text[0]);
        String subscribe = new String(Base64.getDecoder().decode(text[1]), StandardCharsets.UTF_8);
        String prefix = "subscribe://share.example/?linkArray=";
        assertTrue(subscribe.startsWith(prefix));
        JSONArray links = new JSONArray(URLDecoder.decode(subscribe.substring(prefix.length()), "utf-8"));
        assertEquals(2, links.length());
        assertEquals(base + "/tv.json", new JSONObject(links.getString(0)).getString("tvbox_url"));
        assertEquals("tv", new JSONObject(links.getString(0)).getString("tvbox_name"));
        assertEquals(base + "/sub.json", new JSONObject(links.getString(1).substring("EkanPlus://".length())).getString("url"));
    }

    @Test
    public void mineClearCacheDeletesThePrefsFilesOutsideTheKeptSetTheCookiesAndThePlayerRows() throws Exception {
        // The setting file is expected to survive the clear. The cookie values, the webCache file
        // and the player row are expected to go.
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "setting").edit().putBoolean("x", true).commit();
        SharedPreferences cookie = XmlPreferences.open(RuntimeEnvironment.getApplication(), "cookie");
        cookie.edit().putString("c", "v").commit();
        PlayerDao players = new PlayerDao(new DatabasePathContext(RuntimeEnvironment.getApplication()));
        PlayerRecord played = new PlayerRecord();
        played.setId(1);
        played.setLabel("Show A");
        players.insertPlayer(played);
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "webCache").edit().putBoolean("x", true).commit();
        File prefs = StorageDirs.getSharedPrefsDir(RuntimeEnvironment.getApplication());
        // Checked first, so its later absence shows that the clear removed the file.
        assertTrue(new File(prefs, "webCache.xml").exists());
        HomeActivity home = Robolectric.buildActivity(AppHomeActivity.class).setup().get();
        mineTab(home).rootView.findViewById(R.id.user_clear_cache).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Polled instead of asserted at once, because the deletion is not finished when the dialog
        // click returns. Cookies are checked through the preferences object opened earlier.
        waitFor(() -> !new File(prefs, "webCache.xml").exists() && cookie.getAll().isEmpty());
        assertTrue(new File(prefs, "setting.xml").exists());
        // The player row inserted for Show A must be gone after the clear.
        assertNull(players.getIdByLabel("Show A"));
    }
}
