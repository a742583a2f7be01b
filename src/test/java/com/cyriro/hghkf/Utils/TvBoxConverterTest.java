/*
 * Checks that a TVBox-style JSON config becomes jar source configs. The body goes through
 * decryptConfig, is recognised by isTvBoxFormat, and is parsed against the base of its URL. The
 * kept sources and the resolved parses are then packed into search-config entries. The assertions
 * pin down which sites survive, how relative paths resolve against the config's directory, where
 * sort values come from, and how sources are grouped by the jar they load from.
 */
package com.cyriro.hghkf.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvBoxConverterTest {

    @Test
    public void tvBoxSitesBecomeJarSourceConfigsGroupedByJar() throws Exception {
        // Only the directory part of this URL matters below, as the base that every "./" path
        // resolves against.
        String url = "http://127.0.0.1:9/tv/box.json";
        // Five sites go in, and the assertions expect three sources and two skipped entries out.
        // The top-level spider value carries a ";md5;" suffix after the jar path.
        String body = new JSONObject()
                .put("spider", "./spider.jar;md5;0a1b")
                .put("sort", 7)
                .put("parses", new JSONArray().put(new JSONObject().put("name", "p1").put("type", 1).put("url", "./parse?url=")))
                .put("sites", new JSONArray()
                        .put(new JSONObject().put("name", "影视A").put("type", 3).put("api", "csp_Alpha").put("ext", "./a.json").put("sort", 2))
                        .put(new JSONObject().put("name", "影视B").put("type", 3).put("api", "csp_Beta").put("jar", "http://127.0.0.1:9/b.jar"))
                        .put(new JSONObject().put("name", "配置中心").put("type", 3).put("api", "csp_Config"))
                        .put(new JSONObject().put("name", "关注公众号").put("type", 3).put("api", "csp_Ad"))
                        .put(new JSONObject().put("name", "网页").put("type", 1).put("api", "http://127.0.0.1:9/api")))
                .toString();

        String config = TvBoxConverter.decryptConfig(url, body);
        assertTrue(TvBoxConverter.isTvBoxFormat(config));
        TvBoxConverter.ParseResult result = TvBoxConverter.parseTvBoxConfig(config, TvBoxConverter.getBaseUrl(url));

        assertTrue(result.isSuccess());
        assertEquals(2, result.skipped);
        assertEquals(3, result.sources.size());
        // Sources keep input order: Alpha, Beta, then the config-center site.
        TvBoxConverter.SourceInfo alpha = result.sources.get(0);
        assertEquals("Alpha", alpha.className);
        // Alpha names no jar of its own, so it is grouped under the top-level spider jar, with the
        // md5 suffix removed and "./spider.jar" placed under the config's "/tv/" directory.
        assertEquals("http://127.0.0.1:9/tv/spider.jar", alpha.group);
        assertEquals("http://127.0.0.1:9/tv/a.json", alpha.ext);
        // Alpha's own sort of 2 is used; Beta has none, so it takes the top-level sort of 7.
        assertEquals(2, alpha.sort);
        assertEquals(7, result.sources.get(1).sort);
        assertTrue(result.sources.get(2).configCenter);
        assertFalse(result.sources.get(2).searchable);
        // Parse URLs resolve against the same base as site paths.
        assertEquals("http://127.0.0.1:9/tv/parse?url=", result.parses.getJSONObject(0).getString("url"));

        // Worked case: the parses and two distinct jars give three entries, with the JarParses
        // entry first. Alpha and Config share the spider jar and form entry A, named "TVBox" plus
        // a letter. That entry takes md5 "0a1b" from the suffix and sort 2 from its first member.
        // Beta's own jar forms the last entry.
        JSONArray search = TvBoxConverter.wrapSearchConfigWithParses(TvBoxConverter.buildSearchConfig(result.sources, "TVBox"), result.parses);
        assertEquals(3, search.length());
        assertEquals("JarParses", search.getJSONObject(0).getString("configType"));
        JSONObject first = search.getJSONObject(1);
        assertEquals("JarSources", first.getString("configType"));
        assertEquals("TVBoxA", first.getString("configName"));
        assertEquals("http://127.0.0.1:9/tv/spider.jar", first.getString("jar"));
        assertEquals("0a1b", first.getString("md5"));
        assertEquals(2, first.getInt("sort"));
        assertEquals("Alpha", first.getJSONArray("sources").getJSONObject(0).getString("class"));
        assertEquals("Config", first.getJSONArray("sources").getJSONObject(1).getString("class"));
        assertEquals("http://127.0.0.1:9/b.jar", search.getJSONObject(2).getString("jar"));
    }
}
