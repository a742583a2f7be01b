package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.AppPlayerActivity;
import app.activity.AppPresentationActivity;
import app.ads.AssetReader;
import app.dns.HttpDns;
import app.history.EnshrineDao;
import app.history.PageResult;
import app.prefs.DatabasePathContext;
import app.prefs.StorageDirs;
import app.prefs.XmlPreferences;
import app.service.AppDownloadService;

import androidx.appcompat.app.AlertDialog;

import com.cyriro.hghkf.Service.DownloadService;
import com.cyriro.hghkf.Loopback;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.wbtrans.usapp.omni.R;

import java.lang.reflect.Field;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;

/** The detail page of a title whose sources are served from loopback; other hosts resolve here too. */
@RunWith(RobolectricTestRunner.class)
public class PresentationActivityTest {
    private Loopback web;
    private String base;
    private Map<String, String> pages;
    /**
     * HttpDns.serviceUrl is static, so the previous value is kept for tearDown to restore.
     */
    private String dnsBefore;
    private JSONObject site;

    @Before
    public void setUp() throws Exception {
        web = new Loopback();
        base = web.base;
        pages = web.pages;
        pages.put("/d", "127.0.0.1");
        dnsBefore = HttpDns.serviceUrl;
        HttpDns.serviceUrl = base + "/d";
        pages.put("/Config.json", "{\"forbid\":{}}");
        pages.put("/a/search", "<ul><li><a href=\"/a/v/1.html\">庆余年</a><i>剧集</i><b>2019</b></li></ul>");
        // itemGroupSplit cuts this page at </ul> into groups: 线路一 with two episodes and 线路二 with
        // one, each named by its h4, with relative hrefs.
        pages.put("/a/v/1.html", "<html><ul><h4>线路一</h4><li><a href=\"/play/1-1.m3u8\">第01集</a></li>"
                + "<li><a href=\"/play/1-2.m3u8\">第02集</a></li></ul><ul><h4>线路二</h4>"
                + "<li><a href=\"/play/2-1.m3u8\">第1集</a></li></ul></html>");
        // The regexes take the first capture group: name, link, type and year of each search
        // result, then the source name and each episode's name and link per group.
        site = new JSONObject().put("configType", "WebPage").put("configName", "siteA").put("sort", 2)
                .put("searchUrl", base + "/a/search?wd={SearchWord}")
                .put("searchNameRegex", "<a href=\"[^\"]*\">([^<]*)</a>")
                .put("searchUrlRegex", "<a href=\"([^\"]*)\">")
                .put("searchTypeRegex", "<i>([^<]*)</i>")
                .put("searchYearRegex", "<b>([^<]*)</b>")
                .put("itemGroupSplit", "</ul>")
                .put("itemSourceRegex", "<h4>([^<]+)</h4>")
                .put("itemNameRegex", "<a href=\"[^\"]*\">([^<]*)</a>")
                .put("itemUrlRegex", "<a href=\"([^\"]*)\">");
        serve(site);
        // subscribeInfo lists one usable subscription, test, which points at /sub.json.
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "subscribe").edit().putString("subscribeInfo", new JSONObject()
                .put("test", new JSONObject().put("url", base + "/sub.json").put("usable", true)).toString()).commit();
    }

    private void serve(JSONObject... sites) throws Exception {
        // Replaces /sub.json with the given sites as searchConfig and an empty searchManager, so a
        // later open() searches just those sites.
        pages.put("/sub.json", new JSONObject().put("searchConfig", new JSONArray(Arrays.asList(sites)))
                .put("searchManager", new JSONObject()).toString());
    }

    @After
    public void tearDown() {
        HttpDns.serviceUrl = dnsBefore;
        web.stop();
    }

    /**
     * Polls until done or 60 s pass and never fails on timeout, leaving that to the following
     * assertion; the final idle runs anything posted in the last step.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The page selects its first source after a delay, so the clock moves on too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up an episode label by its tag, such as 源[线路二]-1 for 线路二's first episode; returns null
     * while the grid is absent or lacks that label.
     */
    private View label(PresentationActivity activity, String key) {
        // The page finds its views once the subscriptions it waits for have come (init).
        for (int i = 0; activity.episodeGrid != null && i < activity.episodeGrid.getChildCount(); i++) {
            View label = activity.episodeGrid.getChildAt(i).findViewById(R.id.item_label);
            if (label != null && key.equals(label.getTag())) return label;
        }
        return null;
    }

    private static PresentationActivity start() {
        // Same title each time: url 1, an empty src, year 2019 and type 剧集; title, type and year
        // also form the rule key 庆余年@剧集@2019 checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPresentationActivity.class)
                .putExtra("url", "1").putExtra("title", "庆余年").putExtra("src", "")
                .putExtra("year", "2019").putExtra("type", "剧集");
        return Robolectric.buildActivity(AppPresentationActivity.class, intent).setup().get();
    }

    private PresentationActivity open() throws InterruptedException {
        PresentationActivity activity = start();
        // 线路二 comes last in the detail page, so once its episode shows, both groups have been
        // parsed.
        waitFor(() -> label(activity, "源[线路二]-1") != null);
        return activity;
    }

    private static String tab(PresentationActivity activity, int index) {
        // Text of the source tab at index, such as siteA, or siteA1 when a site's second search
        // result is used.
        return ((TextView) activity.episodeLayout.getChildAt(index).findViewById(R.id.item_source_name)).getText().toString();
    }

    @Test
    public void aTitleShowsItsEpisodeGroupsStartsThePlayerAndGoesIntoFavourites() throws Exception {
        PresentationActivity activity = open();

        assertEquals("siteA", tab(activity, 0));
        assertNotNull(label(activity, "源[线路一]-1"));
        // The group header is the source name with its episode count in full-width brackets.
        assertEquals("线路一（2）", ((TextView) activity.episodeGrid.getChildAt(0)).getText().toString());
        label(activity, "源[线路一]-2").performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The relative href /play/1-2.m3u8 reaches the player joined to the loopback base.
        assertEquals(base + "/play/1-2.m3u8", player.getStringExtra("url"));

        activity.findViewById(R.id.presentation_enshirne_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((LinearLayout) sheet.findViewById(R.id.folder_list_container)).getChildAt(0).performClick();
        // Picking the first folder stores the favourite later, hence the wait on the DAO.
        waitFor(() -> new EnshrineDao(new DatabasePathContext(activity)).findByName("庆余年") != null);
        assertNotNull(new EnshrineDao(new DatabasePathContext(activity)).findByName("庆余年"));
    }

    @Test
    public void chosenEpisodesBecomeTasksOfTheDownloadService() throws Exception {
        // JSONObject.put returns the same object, so site itself now carries extensions m3u8 when
        // serve republishes it; setUp rebuilds site for every test.
        serve(site.put("extensions", "m3u8"));
        PresentationActivity activity = open();
        View download = activity.findViewById(R.id.presentation_download_layout);
        // The first click makes label clicks choose episodes instead of playing them; the second
        // click starts the download service with the two chosen.
        download.performClick();
        label(activity, "源[线路一]-1").performClick();
        label(activity, "源[线路一]-2").performClick();
        download.performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        // Started services are only recorded, so the Intent is fed to a real AppDownloadService.
        Robolectric.buildService(AppDownloadService.class, service).create().startCommand(0, 1);
        SharedPreferences tasks = XmlPreferences.open(activity, "downloadTaskJson");
        waitFor(() -> tasks.getString("json", "").contains("1-1") && tasks.getString("json", "").contains("1-2"));

        JSONArray json = new JSONArray(tasks.getString("json", ""));
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < json.length(); i++) urls.add(json.getJSONObject(i).getString("url"));
        // Compared as a set, since the order of stored tasks isn't checked.
        assertEquals(new HashSet<>(Arrays.asList(base + "/play/1-1.m3u8", base + "/play/1-2.m3u8")), urls);
        assertEquals("庆余年", json.getJSONObject(0).getString("name"));
    }

    @Test
    public void theShortcutOpensThisTitle() throws Exception {
        PresentationActivity activity = open();
        activity.findViewById(R.id.presentation_shortcut_layout).performClick();

        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one pinned shortcut: the one the button just requested.
        assertEquals(1, pinned.size());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(AppPresentationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The extras replay start()'s url, title, src and year; the empty src leaves nothing
        // between two bars.
        assertEquals("1|庆余年||2019", intent.getStringExtra("url") + "|" + intent.getStringExtra("title")
                + "|" + intent.getStringExtra("src") + "|" + intent.getStringExtra("year"));
    }

    @Test
    public void aSourceMarkedWrongIsLeftOutOfTheNextSearch() throws Exception {
        // The user's custom data as the subscription screen first stores it.
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "subscribe").edit().putString("customData",
                AssetReader.readAssetText(RuntimeEnvironment.getApplication(), "json/customData.json")).commit();
        markTheFirstSourceWrong();
    }

    @Test
    public void aSourceMarkedWrongBeforeAnyCustomDataIsLeftOutToo() throws Exception {
        markTheFirstSourceWrong();
    }

    /** A second site finds the title too; the first tab is marked wrong, and the search that follows leaves it out. */
    private void markTheFirstSourceWrong() throws Exception {
        // siteB is a deep copy of site made through its JSON text, so renaming it and changing
        // sort leaves siteA untouched; both sites find the title.
        serve(site, new JSONObject(site.toString()).put("configName", "siteB").put("sort", 3));
        PresentationActivity activity = open();
        // Waits for both tabs, siteA first.
        waitFor(() -> !activity.loading && activity.episodeLayout.getChildCount() == 2);

        activity.episodeLayout.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("siteA", new JSONObject(XmlPreferences.open(activity, "subscribe").getString("customData", ""))
                .getJSONObject("searchManager").getJSONObject("庆余年@剧集@2019").getString("minus"));
        waitFor(() -> !activity.loading && activity.episodeLayout.getChildCount() > 0);
        // Only siteB's tab is left after the new search.
        assertEquals(1, activity.episodeLayout.getChildCount());
        assertEquals("siteB", tab(activity, 0));
    }

    @Test
    public void aLongPressOnTheTitleBeforeAnyCustomDataEditsItsSearchRule() throws Exception {
        PresentationActivity activity = open();
        activity.findViewById(R.id.presentation_actionbar_title).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText rule = dialog.findViewById(R.id.item_presentation_search_edit_view);
        // The rule field starts as the key title@type@year; the edited text is saved as replace
        // under that original key.
        assertEquals("庆余年@剧集@2019", rule.getText().toString());
        rule.setText("庆余年第一季@剧集@2019");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("庆余年第一季@剧集@2019", new JSONObject(XmlPreferences.open(activity, "subscribe").getString("customData", ""))
                .getJSONObject("searchManager").getJSONObject("庆余年@剧集@2019").getString("replace"));
    }

    @Test
    public void anEpisodeChosenInThePlayersMenuPlaysItsDownloadedCopy() throws Exception {
        PresentationActivity activity = open();
        label(activity, "源[线路一]-1").performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Downloads file an episode under its name without the source prefix.
        File copy = new File(StorageDirs.getDownloadDir(activity), "庆余年/siteA/2/local.mp4");
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        // The player gets the exact Intent the page started for episode 1, and its menu lists the
        // page's episodes by key.
        PlayerActivity player = Robolectric.buildActivity(AppPlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        for (int i = 0; i < player.menuGrid.getChildCount(); i++) {
            View item = player.menuGrid.getChildAt(i).findViewById(R.id.item_menu_label);
            if (item != null && "源[线路一]-2".equals(item.getTag())) item.performClick();
        }
        // The downloaded copy is played instead of the episode's web link.
        assertEquals("file://" + copy.getAbsolutePath(), player.url);
    }

    @Test
    public void aSecondPullToRefreshReloadsTheDetailToo() throws Exception {
        PresentationActivity activity = open();
        // refreshListener is private, so reflection reads the listener the page set and the test
        // can fire a pull without a touch gesture.
        Field field = SwipeRefreshLayout.class.getDeclaredField("refreshListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) field.get(activity.refreshLayout);
        // Two rounds: the second pull must clear and reload the detail just as the first did.
        for (int i = 0; i < 2; i++) {
            waitFor(() -> !activity.loading);
            activity.titleText.setText("旧简介");
            pull.onRefresh();
            // A reload clears the shown detail before fetching it again.
            assertEquals("", activity.titleText.getText().toString());
        }
    }

    /** Opens the title's rule dialog, sets the rule and its boxes, and waits for the search it starts. */
    private void saveTitleRule(PresentationActivity activity, String text, boolean replace, boolean year) throws Exception {
        // The name split box sets replace and the matche year box sets year matching; saving
        // starts a new search, which loading tracks.
        activity.findViewById(R.id.presentation_actionbar_title).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.item_presentation_search_edit_view)).setText(text);
        ((CheckBox) dialog.findViewById(R.id.search_manager_name_split)).setChecked(replace);
        ((CheckBox) dialog.findViewById(R.id.search_manager_matche_year)).setChecked(year);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !activity.loading);
    }

    @Test
    public void aTitleRuleSavedAsReplaceAfterFinalIsAReplaceRule() throws Exception {
        PresentationActivity activity = open();
        // Saved first with replace off, then again with the same text and replace on.
        saveTitleRule(activity, "庆余年第二季@剧集@2019", false, true);
        saveTitleRule(activity, "庆余年第二季@剧集@2019", true, true);
        // Opened again, the dialog shows the rule as it now stands: name split on.
        activity.findViewById(R.id.presentation_actionbar_title).performLongClick();
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.search_manager_name_split)).isChecked());
    }

    @Test
    public void aTitleRuleWithoutItsYearStillMatches() throws Exception {
        PresentationActivity activity = open();
        // Year matching off: the 2019 result is still accepted, and siteA keeps its tab.
        saveTitleRule(activity, "庆余年@剧集@2019", true, false);
        waitFor(() -> activity.episodeLayout.getChildCount() > 0);
        assertEquals("siteA", tab(activity, 0));
    }

    @Test
    public void aNumberedTabThisVideoStopsUsingStaysOutAfterReopening() throws Exception {
        // siteA lists the title second, so its tab is siteA1.
        pages.put("/b/search", pages.get("/a/search"));
        // Two results lead to the same detail page; the first is named 庆余年2019 and the second
        // matches the title exactly.
        pages.put("/a/search", "<ul><li><a href=\"/a/v/1.html\">庆余年2019</a><i>剧集</i><b>2019</b></li>"
                + "<li><a href=\"/a/v/1.html\">庆余年</a><i>剧集</i><b>2019</b></li></ul>");
        // siteB searches /b/search, which now serves the one-result page siteA had before.
        serve(site, new JSONObject(site.toString()).put("configName", "siteB").put("sort", 3)
                .put("searchUrl", base + "/b/search?wd={SearchWord}"));
        PresentationActivity activity = open();
        waitFor(() -> !activity.loading && activity.episodeLayout.getChildCount() == 2);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < 2; i++) tabs.add(tab(activity, i));
        // Tab order isn't assumed, so the siteA1 tab is found by its text.
        activity.episodeLayout.getChildAt(tabs.indexOf("siteA1")).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        // A fresh page for the same title reads the stored choice and shows only siteB.
        PresentationActivity again = open();
        waitFor(() -> !again.loading && again.episodeLayout.getChildCount() > 0);
        assertEquals(1, again.episodeLayout.getChildCount());
        assertEquals("siteB", tab(again, 0));
    }

    @Test
    public void aTitleNoSourceListsEndsInTheEmptyTipAfterOneSniffRound() throws Exception {
        // No search results, so no groups; start() is used because open() would wait for an
        // episode that never comes.
        pages.put("/a/search", "<ul></ul>");
        PresentationActivity activity = start();
        waitFor(() -> ShadowToast.showedToast("请添加 解析接口 或 订阅！"));
        // After one sniffer round the page stops loading and the tip toast has been shown.
        assertTrue(activity.useSniffer && !activity.loading && ShadowToast.showedToast("请添加 解析接口 或 订阅！"));
    }

    @Test
    public void aFavouriteStarredOffLeavesItsFolder() throws Exception {
        PresentationActivity activity = open();
        PageResult folder = new PageResult();
        folder.setUrl("剧");
        // A folder named 剧 is added before the sheet opens, so the sheet has a second entry.
        activity.folderDao.insertFolder(folder);
        View star = activity.findViewById(R.id.presentation_enshirne_layout);
        // Starred into the second folder, starred off, then starred again and the first folder
        // picked.
        star.performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.folder_list_container)).getChildAt(1).performClick();
        star.performClick();
        star.performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.folder_list_container)).getChildAt(0).performClick();

        // Checked through enshrineFolderDao with the id collectionManager finds for the title.
        assertFalse(activity.enshrineFolderDao.isEnshrined(activity.collectionManager.findIdByName("庆余年")));
    }
}
