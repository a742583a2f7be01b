/*
 * Drives the search screen under Robolectric against a loopback web server whose pages map is
 * filled in setUp: a subscription file lists two page-scraping sources, and a saved subscription
 * points at it. Each test opens the screen with an intent, then polls with waitFor until the
 * asynchronous searches have filled the fragments before it asserts anything. HttpDns.serviceUrl
 * and the websearch.prefix property are process-wide, so setUp swaps the first and tearDown
 * restores both and stops the server. A test that changes a page or a config the first search must
 * see does so before opening the screen.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyriro.hghkf.Loopback.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.AppPlayerActivity;
import app.activity.AppSearchActivity;
import app.folder.EpisodeListAdapter;
import app.dns.HttpDns;
import app.history.EnshrineDao;
import app.history.SearchDao;
import app.prefs.DatabasePathContext;
import app.prefs.XmlPreferences;
import app.service.AppDownloadService;

import com.cyriro.hghkf.Loopback;
import com.wbtrans.usapp.omni.R;

import java.util.Map;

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

/**
 * The search screen over two subscribed sources served from loopback. Every other host the screen
 * asks (hot words, suggestions, title lookup) is resolved to this machine, where nothing answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Loopback server whose pages map, keyed by request path, answers every fetch the screen makes
     * during the test.
     */
    private Loopback web;
    private String base;
    private Map<String, String> pages;
    /**
     * Value of the static HttpDns.serviceUrl before setUp replaced it, put back in tearDown so
     * later tests in the same JVM do not resolve through a stopped server.
     */
    private String dnsBefore;
    /**
     * The two source configurations, kept as a field so a test can rewrite an entry and republish
     * /sub.json before opening the screen.
     */
    private JSONArray configs;

    @Before
    public void setUp() throws Exception {
        web = new Loopback();
        base = web.base;
        pages = web.pages;
        // DNS answer page: with serviceUrl pointed here, every host looked up through HttpDns
        // resolves to 127.0.0.1.
        pages.put("/d", "127.0.0.1");
        dnsBefore = HttpDns.serviceUrl;
        HttpDns.serviceUrl = base + "/d";
        pages.put("/Config.json", "{\"forbid\":{}}");
        // siteA's result list: the three search regexes below take the name 庆余年, the link
        // /a/v/1.html and the year 2019 from this single row.
        pages.put("/a/search", "<ul><li><a href=\"/a/v/1.html\">庆余年</a><i>国产剧</i><b>2019</b></li></ul>");
        // siteA's detail page, with two episode links that itemNameRegex and itemUrlRegex split
        // into 第01集 at /play/1-1.m3u8 and 第02集 at /play/1-2.m3u8.
        pages.put("/a/v/1.html", "<li><a href=\"/play/1-1.m3u8\">第01集</a></li><li><a href=\"/play/1-2.m3u8\">第02集</a></li>");
        // siteB's page sits under the unencoded word, as its searchUrl uses
        // {SearchWordNoEncryption}; its name regex stops at the opening parenthesis, so the name
        // comes out as 庆余年 followed by a space.
        pages.put("/b/s/庆余年", "<div class=\"card\" data-id=\"77\"><h3>庆余年 (2019)</h3><em>剧集</em></div>");
        // siteA is a full WebPage source with episode regexes and an m3u8 extension filter; siteB
        // has only search regexes, and its result link is the data-id 77.
        configs = new JSONArray()
                .put(new JSONObject().put("configType", "WebPage").put("configName", "siteA").put("sort", 2)
                        .put("searchUrl", base + "/a/search?wd={SearchWord}")
                        .put("searchNameRegex", "<a href=\"[^\"]*\">([^<]*)</a>")
                        .put("searchUrlRegex", "<a href=\"([^\"]*)\">")
                        .put("searchYearRegex", "<b>([^<]*)</b>").put("extensions", "m3u8")
                        .put("itemNameRegex", "<a href=\"[^\"]*\">([^<]*)</a>").put("itemUrlRegex", "<a href=\"([^\"]*)\">"))
                .put(new JSONObject().put("configType", "WebPage").put("configName", "siteB").put("sort", 1)
                        .put("searchUrl", base + "/b/s/{SearchWordNoEncryption}")
                        .put("searchNameRegex", "<h3>([^<(]*)")
                        .put("searchUrlRegex", "data-id=\"(\\d+)\""));
        // Body fetched from the saved subscription link: its searchConfig section carries both
        // sources, and searchManager is left empty.
        pages.put("/sub.json", new JSONObject().put("searchConfig", configs).put("searchManager", new JSONObject()).toString());
        // Stores one usable subscription named test pointing at /sub.json; commit writes
        // synchronously, so the entry exists before the activity reads it.
        XmlPreferences.open(RuntimeEnvironment.getApplication(), "subscribe").edit().putString("subscribeInfo", new JSONObject()
                .put("test", new JSONObject().put("url", base + "/sub.json").put("usable", true)).toString()).commit();
    }

    @After
    public void tearDown() {
        HttpDns.serviceUrl = dnsBefore;
        // Only the douban test sets this property, but clearing it here keeps it from redirecting
        // web lookups in later tests.
        System.clearProperty("websearch.prefix");
        web.stop();
    }

    /**
     * setup() runs create, start and resume; the activity is returned as SearchActivity so tests
     * reach its fragments and views directly.
     */
    private SearchActivity open(Intent intent) {
        return Robolectric.buildActivity(AppSearchActivity.class, intent).setup().get();
    }

    @Test
    public void aSearchedWordListsEverySourcesResultsAndIsKeptInHistory() throws Exception {
        SearchActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), AppSearchActivity.class)
                .putExtra("searchName", "庆余年").putExtra("firstSearchSource", true));
        // Results arrive asynchronously, so this polls until both sources have reported a group;
        // asserting straight after open would race them.
        waitFor(() -> activity.sourceFragment != null && activity.sourceFragment.sourceGroups.size() >= 2);

        // With firstSearchSource set the pager opens on page 1, the per-source results; the douban
        // test, which omits the extra, expects page 0.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(2, activity.sourceFragment.sourceLayout.getChildCount());
        // Tab names go into a sorted set so the check holds whichever order the two sources were
        // laid out in.
        java.util.TreeSet<String> tabs = new java.util.TreeSet<>();
        for (int i = 0; i < 2; i++) {
            tabs.add(((TextView) activity.sourceFragment.sourceLayout.getChildAt(i).findViewById(R.id.item_source_name)).getText().toString());
        }
        assertEquals("[siteA, siteB]", tabs.toString());
        for (java.util.ArrayList<video.match.VideoTask> group : activity.sourceFragment.sourceGroups.values()) {
            // trim() covers siteB's name, which keeps the space that stood before (2019).
            assertEquals("庆余年", group.get(0).getFindName().trim());
        }
        // The submitted word is written to the search history table; getIdByInfo gives null for a
        // word never stored, as the next test relies on.
        assertNotNull(new SearchDao(new DatabasePathContext(activity)).getIdByInfo("庆余年"));
        // The history list on the start view shows the word too.
        activity.onQueryTextChange("");
        // Row 0 is checked because this is the only word searched in this test.
        assertEquals("庆余年", ((TextView) activity.historyLayout.getChildAt(0).findViewById(R.id.item_history_search_info)).getText().toString());
    }

    @Test
    public void anEmptyWordIsRefusedAndNotStored() {
        SearchActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), AppSearchActivity.class));
        // Three spaces count as an empty word: submit returns false, and neither the table nor the
        // history list gains an entry.
        assertFalse(activity.onQueryTextSubmit("   "));
        assertNull(new SearchDao(new DatabasePathContext(activity)).getIdByInfo("   "));
        assertEquals(0, activity.historyLayout.getChildCount());
    }

    @Test
    public void aWordOnTheWebPageListsDoubanTitlesAndFallsBackToSogouWhenDoubanHasNone() throws Exception {
        // Prefixing the outside search URLs with the loopback base sends the douban and sogou
        // lookups to pages keyed by host plus path, such as
        // /search.douban.com/movie/subject_search.
        System.setProperty("websearch.prefix", base + "/");
        String douban = "/search.douban.com/movie/subject_search", sogou = "/wapv.sogou.com/film/result";
        // Douban's page embeds window.__DATA__ with two items: the first is a title with a cover,
        // rating and labels, the second a celebrity entry with a url, and only the first is
        // listed, hence one item below.
        pages.put(douban, "<script>window.__DATA__ = {\"items\":[{\"id\":25853071,\"title\":\"庆余年 (2019)\","
                + "\"cover_url\":\"" + base + "/c.jpg\",\"rating\":{\"value\":7.9},\"abstract\":\"中国大陆 / 剧情\",\"abstract_2\":\"孙皓 / 张若昀\",\"labels\":[{\"text\":\"剧集\"}]},"
                + "{\"id\":1,\"url\":\"https://x/celebrity/1/\",\"title\":\"张若昀\"}]};</script>");
        SearchActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), AppSearchActivity.class).putExtra("searchName", "庆余年"));
        // Douban's results land in sogouFragment; waiting for loading to clear as well keeps the
        // list from being read while it is still filling.
        waitFor(() -> activity.sogouFragment != null && !activity.sogouFragment.items.isEmpty() && !activity.sogouFragment.loading);
        PelsaNia.SearchFragment fragment = activity.sogouFragment;
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(1, fragment.items.size());
        // Rows start after the list's headers, so the first result sits at index getHeaderCount().
        android.view.View row = fragment.recyclerView.getChildAt(fragment.recyclerView.getHeaderCount());
        assertEquals("庆余年", ((TextView) row.findViewById(R.id.item_search_video_name)).getText().toString());
        row.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("app.activity.AppPresentationActivity", detail.getComponent().getClassName());
        // The title 庆余年 (2019) is split in two: the detail screen gets the douban id 25853071 as
        // url, 庆余年 as title, the cover as src and 2019 as year.
        assertEquals("25853071 庆余年 " + base + "/c.jpg 2019", detail.getStringExtra("url") + " " + detail.getStringExtra("title")
                + " " + detail.getStringExtra("src") + " " + detail.getStringExtra("year"));

        // Douban finds nothing: the same word is looked up on Sogou once.
        pages.put(douban, "<script>window.__DATA__ = {\"items\":[]};</script>");
        pages.put(sogou, "<script>window.__INITIAL_STATE__={\"result\":{\"resultData\":{\"searchData\":{\"results\":["
                + "{\"year\":\"2024\",\"name\":\"庆余年第二季\",\"tiny_url\":\"/v/2.html\",\"director\":\"孙皓\"}]}}}};(function(){})();</script>");
        // Searching again on the fragment itself repeats the lookup with the empty douban page now
        // in place.
        fragment.searchKeyword("庆余年");
        waitFor(() -> !fragment.items.isEmpty() && !fragment.loading);
        assertEquals("庆余年第二季 https://wapv.sogou.com/v/2.html", fragment.items.get(0).getTitle() + " " + fragment.items.get(0).getId());
    }

    @Test
    public void anEpisodeOfAResultPlaysTheNextFollowsAndTheTitleIsFavouritedAndDownloaded() throws Exception {
        // With siteB's page gone only siteA returns a result, so page holder 0 holds siteA's list.
        pages.remove("/b/s/庆余年");
        SearchActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), AppSearchActivity.class)
                .putExtra("searchName", "庆余年").putExtra("firstSearchSource", true));
        waitFor(() -> activity.sourceFragment != null && !activity.sourceFragment.pageHolders.isEmpty()
                && activity.sourceFragment.pageHolders.get(0).recyclerView.getChildCount() > 0);
        androidx.recyclerview.widget.RecyclerView list = activity.sourceFragment.pageHolders.get(0).recyclerView;
        EpisodeListAdapter adapter = activity.sourceFragment.pageHolders.get(0).pageAdapter;
        // Tapping the result opens it; the adapter fetches the detail page and builds one label
        // per episode into mStates.get(0).labelViews.
        list.getChildAt(0).performClick();
        waitFor(() -> adapter.mStates.get(0).labelViews.size() == 2);
        // Looks up the tappable view of episode label i: index 0 is 第01集 and index 1 is 第02集.
        java.util.function.IntFunction<View> label = i -> adapter.mStates.get(0).labelViews.get(i).findViewById(R.id.item_label);
        label.apply(0).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player intent carries item 1 for the first label and names the config that found the
        // result as its source.
        assertEquals("庆余年 1 " + base + "/play/1-1.m3u8 siteA", play.getStringExtra("name") + " " + play.getStringExtra("item")
                + " " + play.getStringExtra("url") + " " + play.getStringExtra("source"));

        // The player asks the search page for the episode after the one it played.
        PlayerActivity player = Robolectric.buildActivity(AppPlayerActivity.class, play).setup().get();
        // playNext moves to the entry after item 1 on the search page, so item and url both change
        // once that fetch completes.
        player.playNext();
        waitFor(() -> (base + "/play/1-2.m3u8").equals(player.url));
        assertEquals("2 " + base + "/play/1-2.m3u8", player.item + " " + player.url);

        // Favourited into a folder, then starred off: the folder link goes with it.
        app.history.PageResult folder = new app.history.PageResult();
        folder.setUrl("剧");
        adapter.folderStore.insertFolder(folder);
        View star = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_search_source_enshrine_layout);
        star.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((LinearLayout) sheet.findViewById(R.id.folder_list_container)).getChildAt(1).performClick();
        EnshrineDao enshrine = new EnshrineDao(new DatabasePathContext(activity));
        waitFor(() -> enshrine.findByName("庆余年") != null && adapter.mStates.get(0).favorited);
        // The favourite stores the source name siteA as its title, and the adapter's state for the
        // result turns favorited.
        assertEquals("siteA", enshrine.findByName("庆余年").getTitle());
        int id = enshrine.findIdByName("庆余年");
        assertTrue(adapter.folderLinkStore.isEnshrined(id));
        // A second tap on the star removes the favourite, and the folder link for the same id is
        // removed with it.
        star.performClick();
        waitFor(() -> enshrine.findByName("庆余年") == null);
        assertFalse(adapter.folderLinkStore.isEnshrined(id));

        View download = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_search_source_download_layout);
        // Download is tapped, episode 2 is picked, then download is tapped again; that second tap
        // starts AppDownloadService with the pick.
        download.performClick();
        label.apply(1).performClick();
        download.performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(6637140, service.getIntExtra("startId", 0));
        // Robolectric does not run a started service on its own, so it is built from the captured
        // intent and given one start command to write its task list.
        Robolectric.buildService(AppDownloadService.class, service).create().startCommand(0, 1);
        android.content.SharedPreferences tasks = XmlPreferences.open(activity, "downloadTaskJson");
        waitFor(() -> tasks.getString("json", "").contains("1-2.m3u8"));
        assertEquals(base + "/play/1-2.m3u8", new JSONArray(tasks.getString("json", "")).getJSONObject(0).getString("url"));
    }

    @Test
    public void aDownloadOnThePageAfterOneWithAnOpenResultReachesTheService() throws Exception {
        // Replaces siteB with a renamed copy of siteA, so both tabs get a result with episodes;
        // /sub.json is rebuilt because setUp serialized the old array.
        configs.put(1, new JSONObject(configs.getJSONObject(0).toString()).put("configName", "siteB"));
        pages.put("/sub.json", new JSONObject().put("searchConfig", configs).put("searchManager", new JSONObject()).toString());
        SearchActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), AppSearchActivity.class)
                .putExtra("searchName", "庆余年").putExtra("firstSearchSource", true));
        PelsaNia.SearchSourceFragment fragment = activity.sourceFragment;
        waitFor(() -> fragment.sourceGroups.size() == 2 && fragment.pageHolders.get(0).recyclerView.getChildCount() > 0);
        // Opening a result on page 0 sets that adapter's selectedPosition before the pager moves
        // on.
        fragment.pageHolders.get(0).recyclerView.getChildAt(0).performClick();
        waitFor(() -> fragment.pageHolders.get(0).pageAdapter.selectedPosition == 0);
        // Switching to page 1 without smooth scrolling makes its page holder get created; a
        // download picked there must still reach the service.
        fragment.sourcePager.setCurrentItem(1, false);
        waitFor(() -> fragment.pageHolders.size() == 2 && fragment.pageHolders.get(1).recyclerView.getChildCount() > 0);
        androidx.recyclerview.widget.RecyclerView list = fragment.pageHolders.get(1).recyclerView;
        EpisodeListAdapter adapter = fragment.pageHolders.get(1).pageAdapter;
        list.getChildAt(0).performClick();
        waitFor(() -> adapter.mStates.get(0).labelViews.size() == 2);
        View download = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_search_source_download_layout);
        download.performClick();
        adapter.mStates.get(0).labelViews.get(1).findViewById(R.id.item_label).performClick();
        download.performClick();
        Robolectric.buildService(AppDownloadService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        android.content.SharedPreferences tasks = XmlPreferences.open(activity, "downloadTaskJson");
        // The task list must then hold episode 2 as picked on page 1.
        waitFor(() -> tasks.getString("json", "").contains("1-2.m3u8"));
    }
}
