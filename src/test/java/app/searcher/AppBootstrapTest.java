/*
 * Drives AppBootstrap end to end against a Loopback server. Each search publishes a subscription
 * at /sub.json listing source configs of the WebPage, MacCMS, JsSource and JarSources types. It
 * points the subscribe preference at that subscription, starts the engine, and collects onItem
 * results until onFinish. Matching mode, given a title, type and year, keeps each source's best
 * title; listing mode keeps every result. A found VideoTask then goes through startMatch to get an
 * episode FilterGroup, and each episode goes through resolveMatch to get a play URL. Later tests
 * cover the spider crash guard and the static helpers for episode labels, search names and URLs.
 */
package app.searcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cyriro.hghkf.Loopback.waitFor;

import android.app.Activity;

import app.prefs.XmlPreferences;

import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceConfig;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarSourceMatchTask;
import com.cyriro.hghkf.VideoSearcher.JarEngine.SpiderCrashGuard;
import com.github.ralmelia.spider.CrashDemo;

import ZalteVik.CodeCallback;
import ZalteVik.FilterGroup;
import ZalteVik.SearchCallback;
import ZalteVik.SearchListener;
import video.match.VideoTask;

import com.cyriro.hghkf.Loopback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Web-page sources in the app's config format, their pages served from loopback. */
@RunWith(RobolectricTestRunner.class)
public class AppBootstrapTest {
    private Loopback web;
    private String base;
    private Map<String, String> pages;
    private Activity activity;
    private AppBootstrap engine;
    private final List<VideoTask> found = new ArrayList<>();
    private int finished;

    @Before
    public void setUp() throws Exception {
        // Loopback serves the pages map by path under base, and its asked collection is checked
        // later to prove a URL was never requested.
        web = new Loopback();
        base = web.base;
        pages = web.pages;
        // Site A: a list page, each result with type and year, a detail page with two play groups.
        pages.put("/a/search", "<ul><li><a href=\"/a/v/1.html\">庆余年</a><i>国产剧</i><b>2019</b></li>"
                + "<li><a href=\"/a/v/2.html\">琅琊榜</a><i>国产剧</i><b>2015</b></li></ul>");
        // Two ul blocks, each headed by an h4. Splitting on </ul> makes two play groups, labelled
        // by itemSourceRegex.
        pages.put("/a/v/1.html", "<html><ul><h4>线路一</h4><li><a href=\"/play/1-1.m3u8\">第01集</a></li>"
                + "<li><a href=\"/play/1-2.m3u8\">第02集</a></li></ul><ul><h4>线路二</h4>"
                + "<li><a href=\"/play/2-1.m3u8\">第1集</a></li></ul></html>");
        // Site B: other markup; its episodes go through a parse page that gives the real URL.
        pages.put("/b/s/" + "庆余年", "<div class=\"card\" data-id=\"77\"><h3>庆余年 (2019)</h3><em>剧集</em></div>");
        // The detail page gives only play ids. Each id is sent to /b/parse, whose JSON url is
        // picked by realUrlRegex.
        pages.put("/b/detail", "<p>ep</p><a data-play=\"ep-1\">1</a><a data-play=\"ep-2\">2</a>");
        pages.put("/b/parse", "{\"code\":200,\"url\":\"" + base + "/real/ep-2.m3u8\"}");
        // The engine is built on a real Activity created by Robolectric.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // engine stays null in tests that only call static helpers.
        if (engine != null) engine.destroy();
        web.stop();
    }

    private JSONObject siteA() throws Exception {
        // sort becomes each result's sortPriority, here 2.
        return new JSONObject().put("configType", "WebPage").put("configName", "siteA").put("sort", 2)
                .put("searchUrl", base + "/a/search?wd={SearchWord}")
                .put("searchNameRegex", "<a href=\"[^\"]*\">([^<]*)</a>")
                .put("searchUrlRegex", "<a href=\"([^\"]*)\">")
                .put("searchTypeRegex", "<i>([^<]*)</i>")
                .put("searchYearRegex", "<b>([^<]*)</b>")
                .put("itemGroupSplit", "</ul>")
                .put("itemSourceRegex", "<h4>([^<]+)</h4>")
                .put("itemNameRegex", "<a href=\"[^\"]*\">([^<]*)</a>")
                .put("itemUrlRegex", "<a href=\"([^\"]*)\">");
    }

    private JSONObject siteB() throws Exception {
        return new JSONObject().put("configType", "WebPage").put("configName", "siteB").put("sort", 1)
                .put("searchUrl", base + "/b/s/{SearchWordNoEncryption}")
                .put("searchNameRegex", "<h3>([^<(]*)")
                .put("searchUrlRegex", "data-id=\"(\\d+)\"")
                .put("searchTypeRegex", "<em>([^<]*)</em>")
                .put("searchYearRegex", "\\((\\d{4})\\)")
                .put("itemUrl", base + "/b/detail?id={SearchUrlOrId}")
                .put("itemUrlRegex", "data-play=\"([^\"]+)\"")
                .put("realUrl", base + "/b/parse?url={ItemUrlOrId}")
                .put("realUrlRegex", "\"url\":\"([^\"]+)\"");
    }

    /** A source whose server is gone: its port was closed again. */
    private JSONObject failing() throws Exception {
        // Binding port 0 and closing it at once leaves a port nobody listens on, so this source's
        // request is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        return new JSONObject().put("configType", "WebPage").put("configName", "siteC").put("sort", 3)
                .put("searchUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/c?wd={SearchWord}")
                .put("searchNameRegex", "(.*)").put("searchUrlRegex", "(.*)");
    }

    /** Matching (the detail screen's engine) keeps each source's best title; listing keeps all. */
    private void search(boolean matching, JSONArray configs) throws Exception {
        start(matching, configs, "庆余年");
        waitFor(() -> finished > 0);
    }

    private void start(boolean matching, JSONArray configs, String key) throws Exception {
        // Reset on each start because search() and the tests wait for finished to become positive.
        finished = 0;
        pages.put("/sub.json", new JSONObject().put("searchConfig", configs).put("searchManager", new JSONObject()).toString());
        XmlPreferences.open(activity, "subscribe").edit().putString("subscribeInfo", new JSONObject()
                .put("test", new JSONObject().put("url", base + "/sub.json").put("usable", true)).toString()).commit();
        SearchListener listener = new SearchListener() {
            @Override
            public void onFinish() {
                finished++;
            }

            @Override
            public void onItem(VideoTask item) {
                found.add(item);
            }
        };
        // The matching constructor takes the title, type and year to match; the listing one takes
        // only a flag and the listener.
        engine = matching ? new AppBootstrap(activity, "庆余年", "剧集", "2019", true, listener)
                : new AppBootstrap(activity, false, listener);
        engine.setSearchKey(key);
    }

    /**
     * Returns the first task from that source, or null, so an absent source fails its assertion
     * with a NullPointerException.
     */
    private VideoTask foundFrom(String source) {
        for (VideoTask task : found) {
            if (source.equals(task.getShowSourceName())) return task;
        }
        return null;
    }

    @Test
    public void listingNamesEachResultAfterItsSourceAndFinishesDespiteFailingOnes() throws Exception {
        // The jar URL serves bytes that are not a jar, so the jar source yields nothing, yet the
        // search must still finish.
        pages.put("/jar/spider.jar", "not a jar");
        JSONObject jar = new JSONObject().put("configType", "JarSources").put("configName", "jars").put("jar", base + "/jar/spider.jar")
                .put("sources", new JSONArray().put(new JSONObject().put("name", "J1").put("class", "csp_One"))
                        .put(new JSONObject().put("name", "J2").put("class", "csp_Two")));
        search(false, new JSONArray().put(siteA()).put(failing()).put(jar).put(siteB()));
        waitFor(() -> found.size() >= 3);

        // One onFinish despite a refused source and a broken jar.
        assertEquals(1, finished);
        assertEquals(3, found.size());
        assertEquals("庆余年", foundFrom("siteA").getFindName());
        // A second result from the same source is listed under the source name plus 1.
        assertEquals("琅琊榜", foundFrom("siteA1").getFindName());
        assertEquals("2015", foundFrom("siteA1").getFindYear());
        assertEquals(2, foundFrom("siteA1").getSortPriority());
        assertEquals("庆余年 ", foundFrom("siteB").getFindName());
    }

    @Test
    public void aSearchWordWithADollarSignStillFinishes() throws Exception {
        // A $ in the search word must not stop the search from finishing.
        start(false, new JSONArray().put(siteB()), "Ca$h");
        waitFor(() -> finished > 0);
        assertEquals(1, finished);
    }

    @Test
    public void matchingKeepsEachSourcesMatchingTitleWhoseEpisodesResolveToPlayUrls() throws Exception {
        // In matching mode site A keeps only 庆余年, and 琅琊榜 is dropped.
        search(true, new JSONArray().put(siteA()).put(siteB()));
        waitFor(() -> found.size() >= 2);

        assertEquals(1, finished);
        assertEquals(2, found.size());
        VideoTask a = foundFrom("siteA");
        VideoTask b = foundFrom("siteB");
        assertEquals("庆余年", a.getFindName());
        assertEquals(2, a.getSortPriority());
        assertEquals("庆余年 ", b.getFindName());
        assertEquals(1, b.getSortPriority());

        FilterGroup groupA = loadEpisodes(a);
        LinkedHashMap<String, String> expected = new LinkedHashMap<>();
        // Labels join 源, the group heading and the cleaned episode number, so 第01集 becomes 1.
        expected.put("源[线路一]-1", "/play/1-1.m3u8");
        expected.put("源[线路一]-2", "/play/1-2.m3u8");
        expected.put("源[线路二]-1", "/play/2-1.m3u8");
        assertEquals(expected, groupA.getOptions());
        // The relative link is made absolute against the site base.
        assertEquals(base + "/play/1-2.m3u8", resolve(a, groupA, "/play/1-2.m3u8"));

        FilterGroup groupB = loadEpisodes(b);
        // Site B has no name regex, and its second play id is listed under 2.
        assertEquals("ep-2", groupB.getOptions().get("2"));
        // ep-2 is sent through the parse page, whose JSON gives /real/ep-2.m3u8.
        assertEquals(base + "/real/ep-2.m3u8", resolve(b, groupB, "ep-2"));
    }

    @Test
    public void macCmsAndJsSourcesFindTheirTitleAndResolveTheirEpisodes() throws Exception {
        // vod_play_from and vod_play_url split into groups on $$$, and the episodes in each group
        // split on #. Each episode is name$url.
        pages.put("/vod/api", "{\"list\":[{\"vod_name\":\"庆余年\",\"vod_year\":\"2019\",\"type_id\":\"2\","
                + "\"vod_play_from\":\"hd$$$sd\",\"vod_play_url\":\"第1集$" + base + "/hd/1.m3u8#第2集$" + base + "/hd/2.m3u8$$$第1集$" + base + "/sd/1.m3u8\"}]}");
        // The script defines search, detail and play, calling host helpers request, parseJson,
        // encodeUri, toJson and md5 and reading ext.host.
        pages.put("/js/source.js", "function search(wd, pg) { var data = parseJson(request(ext.host + '/js/list?wd=' + encodeUri(wd)));\n"
                + "  return toJson(data.list); }\n"
                + "function detail(id) { return toJson({episodes: [{name: '第1集', url: id + '-1'}, {name: '第2集', url: id + '-2'}]}); }\n"
                + "function play(id) { return toJson({url: ext.host + '/js/play/' + md5(id) + '.m3u8', type: 'm3u8'}); }\n");
        pages.put("/js/list", "{\"list\":[{\"id\":\"9\",\"name\":\"庆余年\",\"year\":\"2019\",\"type\":\"剧集\"},"
                + "{\"id\":\"10\",\"name\":\"赘婿\",\"year\":\"2021\",\"type\":\"剧集\"}]}");
        search(true, new JSONArray()
                .put(new JSONObject().put("configType", "MacCMS").put("configName", "vod").put("searchUrl", base + "/vod/api?wd={SearchWord}"))
                .put(new JSONObject().put("configType", "JsSource").put("configName", "js").put("api", base + "/js/source.js")
                        .put("ext", new JSONObject().put("host", base))));
        waitFor(() -> found.size() >= 2);

        assertEquals(1, finished);
        assertEquals(2, found.size());
        VideoTask vod = foundFrom("vod");
        VideoTask js = foundFrom("js");
        assertEquals("庆余年", vod.getFindName());
        // type_id 2 is reported as 连续剧.
        assertEquals("连续剧", vod.getFindType());
        assertEquals("庆余年", js.getFindName());

        FilterGroup vodGroup = loadEpisodes(vod);
        LinkedHashMap<String, String> hd = new LinkedHashMap<>();
        hd.put("1", base + "/hd/1.m3u8");
        hd.put("2", base + "/hd/2.m3u8");
        // Only the hd group's episodes are offered, keyed by episode number.
        assertEquals(hd, vodGroup.getOptions());
        assertEquals(base + "/hd/2.m3u8", resolve(vod, vodGroup, base + "/hd/2.m3u8"));

        FilterGroup jsGroup = loadEpisodes(js);
        assertEquals("9-2", jsGroup.getOptions().get("第2集"));
        // The script's play builds the URL from ext.host and the md5 of the episode id, so the
        // expected value is computed the same way.
        assertEquals(base + "/js/play/" + com.github.ralmelia.utils.Util.md5("9-2") + ".m3u8", resolve(js, jsGroup, "9-2"));
    }

    @Test
    public void jarSourceSpiderAnswersSearchEpisodesAndPlay() throws Exception {
        // An empty jar: the spider class comes through the jar loader's parent, the app's own class path.
        pages.put("/jar/empty.jar", new String(new char[]{'P', 'K', 5, 6}) + new String(new char[18]));
        search(true, new JSONArray().put(new JSONObject().put("configType", "JarSources").put("configName", "jars")
                .put("jar", base + "/jar/empty.jar").put("sort", 4)
                .put("sources", new JSONArray().put(new JSONObject().put("name", "J").put("class", "csp_EngineDemo").put("ext", base)))));
        waitFor(() -> found.size() >= 1);

        assertEquals(1, finished);
        assertEquals(1, found.size());
        VideoTask jar = foundFrom("J");
        assertEquals("庆余年", jar.getFindName());
        // The config's sort of 4 carries over to the spider's result.
        assertEquals(4, jar.getSortPriority());

        FilterGroup group = loadEpisodes(jar);
        LinkedHashMap<String, String> expected = new LinkedHashMap<>();
        expected.put("源[线路A]-第1集", "线路A|p1");
        expected.put("源[线路A]-第2集", "线路A|p2");
        assertEquals(expected, group.getOptions());
        assertEquals(base + "/jar/线路A/p2.m3u8", resolve(jar, group, "线路A|p2"));
    }

    @Test
    public void jarSpiderLeftInsideACallIsBlockedUntilResetOneThatThrowsIsNot() throws Exception {
        pages.put("/jar/empty.jar", new String(new char[]{'P', 'K', 5, 6}) + new String(new char[18]));
        JSONArray jar = new JSONArray().put(new JSONObject().put("configType", "JarSources").put("configName", "jars")
                .put("jar", base + "/jar/empty.jar").put("sources", new JSONArray().put(new JSONObject().put("name", "C").put("class", "csp_CrashDemo"))));
        // calls counts how many times the spider was entered across searches.
        CrashDemo.calls.set(0);
        search(true, jar);
        search(true, jar);
        // Two searches enter the spider twice; each call either returns or throws, and either way
        // its guard mark is cleared.
        assertEquals(2, CrashDemo.calls.get());
        // The next call never returns, as when the process dies inside the spider: its mark stays.
        CountDownLatch hang = CrashDemo.hang = new CountDownLatch(1);
        start(true, jar, "庆余年");
        waitFor(() -> CrashDemo.calls.get() == 3);
        CrashDemo.hang = null;
        // The mark left by the blocked call makes this search skip the spider: calls stays 3 and
        // nothing is found.
        search(true, jar);
        assertEquals(3, CrashDemo.calls.get());
        assertTrue(found.isEmpty());
        // The guard key is g_, the md5 of the jar URL, an underscore and the class name; resetting
        // it lets the spider run again.
        SpiderCrashGuard.reset(activity, "g_" + com.github.ralmelia.utils.Util.md5(base + "/jar/empty.jar") + "_csp_CrashDemo");
        search(true, jar);
        assertEquals(4, CrashDemo.calls.get());
        // Releases the thread still blocked in the third call.
        hang.countDown();

        // A guarded source is not loaded to list its episodes either.
        String other = base + "/jar/other.jar";
        // Marks a jar that was never served as already inside a call.
        SpiderCrashGuard.enter(activity, "g_" + com.github.ralmelia.utils.Util.md5(other) + "_csp_CrashDemo");
        Exception[] error = new Exception[1];
        // startMatch must report an error without downloading other.jar.
        engine.startMatch(new JarSourceMatchTask(new JarSourceConfig(activity, "C", other, "csp_CrashDemo", ""),
                null, null, null, null, null, null, null, null, "C", "1"), new SearchCallback() {
            @Override
            public void onError(VideoTask item, Exception e) {
                error[0] = e;
            }

            @Override
            public void onParsed(FilterGroup group) {
            }

            @Override
            public void onEmpty(VideoTask item) {
            }
        });
        waitFor(() -> error[0] != null);
        assertFalse(web.asked.contains("/jar/other.jar"));
    }

    @Test
    public void episodeLabelsSearchWordsAndLinksFollowTheEnginesRules() {
        // Both statics are set first because labels depend on them. The keyword is stripped from
        // names, and the counter numbers unnamed episodes in call order: "" gets 0, then null gets
        // 1.
        AppBootstrap.stripKeyword = "庆余年";
        AppBootstrap.unnamedCounter = 0;
        assertEquals("1", AppBootstrap.optimizeItemName("庆余年 第01集"));
        assertEquals("5", AppBootstrap.optimizeItemName("EP05"));
        assertEquals("1-2", AppBootstrap.optimizeItemName("第1-2集"));
        assertEquals("230501", AppBootstrap.optimizeItemName("2023-05-01期"));
        assertEquals("花絮01", AppBootstrap.optimizeItemName("花絮01"));
        assertEquals("12集1080p.2019.H264.国语", AppBootstrap.optimizeItemName("Some.Show.2019.1080p.H264.EP12.国语.mp4"));
        assertEquals("0", AppBootstrap.optimizeItemName(""));
        assertEquals("1", AppBootstrap.optimizeItemName(null));

        // A trailing sequel number, a leading 007 and a season suffix are removed.
        assertEquals("流浪地球", AppBootstrap.normalizeSearchName("流浪地球 2"));
        assertEquals("大破天幕", AppBootstrap.normalizeSearchName("007大破天幕"));
        assertEquals("庆余年", AppBootstrap.normalizeSearchName("庆余年第二季"));

        // The POST: prefix is dropped from the base, and z.html resolves against y.html's
        // directory.
        assertEquals("http://a.com/x/z.html", AppBootstrap.makeAbsoluteUrl("POST:http://a.com/x/y.html", "z.html"));
        assertEquals("http://a.com/z.html", AppBootstrap.makeAbsoluteUrl("http://a.com", "z.html"));
        assertEquals("http://a.com/p", AppBootstrap.makeAbsoluteUrl("http://a.com/x/", "/p"));
        assertEquals("http://c.com/p", AppBootstrap.makeAbsoluteUrl("https://a.com/x", "//c.com/p"));
        assertEquals("magnet:?xt=1", AppBootstrap.makeAbsoluteUrl("http://a.com/x", "magnet:?xt=1"));
        // A POST: prefix on the link is kept and moved in front of the absolute URL.
        assertEquals("POST:http://a.com/s?wd=1", AppBootstrap.resolveRequestUrl("http://a.com/x/y", "POST:/s?wd=1"));
    }

    /**
     * onEmpty counts as an error, so a task with no episodes fails assertNull instead of waiting
     * forever.
     */
    private FilterGroup loadEpisodes(VideoTask task) throws Exception {
        final FilterGroup[] parsed = new FilterGroup[1];
        final Exception[] error = new Exception[1];
        engine.startMatch(task, new SearchCallback() {
            @Override
            public void onError(VideoTask item, Exception e) {
                error[0] = e;
            }

            @Override
            public void onParsed(FilterGroup group) {
                parsed[0] = group;
            }

            @Override
            public void onEmpty(VideoTask item) {
                error[0] = new Exception("no episodes");
            }
        });
        waitFor(() -> parsed[0] != null || error[0] != null);
        assertNull(error[0]);
        return parsed[0];
    }

    /**
     * A failure is recorded as a failed: message string, so the assertion shows the reason instead
     * of timing out.
     */
    private String resolve(VideoTask task, FilterGroup group, String episode) throws Exception {
        final String[] url = new String[1];
        engine.resolveMatch(task, group, episode, new CodeCallback() {
            @Override
            public void onFailure(Exception e) {
                url[0] = "failed: " + e.getMessage();
            }

            @Override
            public void onSuccess(String realURL, Object tag) {
                url[0] = realURL;
            }
        });
        waitFor(() -> url[0] != null);
        return url[0];
    }
}
