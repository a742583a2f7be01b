/*
 * Checks QueryParamUtils: parsing a URL's query into a map, choosing a category from the query or
 * the path, and setting or removing one query parameter.
 */
package app.ads;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryParamUtilsTest {

    @Test
    public void parseDecodesValuesAndKeepsLaterEquals() {
        // Values are percent-decoded. Each pair is split at its first '=', so k keeps "a=b", and a
        // bare key such as flag maps to "".
        Map<String, String> p = QueryParamUtils.parseQueryParams("https://h/x?tags=%E7%88%B1%E6%83%85&k=a=b&flag");
        assertEquals("爱情", p.get("tags"));
        assertEquals("a=b", p.get("k"));
        assertEquals("", p.get("flag"));
        // A URL that cannot be parsed, here with a space in the host, yields an empty map rather
        // than an exception.
        assertEquals(0, QueryParamUtils.parseQueryParams("http://bad host/").size());
    }

    @Test
    public void categoryFromSelectedCategoriesThenFromUrlWords() {
        // A percent-encoded JSON object in selected_categories is read before any words in the
        // path.
        assertEquals("动漫", QueryParamUtils.resolveCategory("https://h/x?selected_categories=%7B%22%E7%B1%BB%E5%9E%8B%22:%22%E5%8A%A8%E7%94%BB%22%7D"));
        assertEquals("剧集", QueryParamUtils.resolveCategory("https://h/tv/series?x=1"));
        assertEquals("电影", QueryParamUtils.resolveCategory("https://h/movie"));
        assertEquals("", QueryParamUtils.resolveCategory("https://h/other"));
    }

    @Test
    public void setReplacesAppendsAndRemoves() {
        // The new value is percent-encoded as UTF-8, and the other pairs keep their order.
        assertEquals("u?a=%E7%88%B1&b=2", QueryParamUtils.setQueryParam("u?a=1&b=2", "a", "爱"));
        assertEquals("u?a=1&b=3", QueryParamUtils.setQueryParam("u?a=1&b=2", "b", "3"));
        // A missing key is appended after '&' when a query exists, or after '?' when there is
        // none.
        assertEquals("u?a=1&c=9", QueryParamUtils.setQueryParam("u?a=1", "c", "9"));
        assertEquals("u?c=9", QueryParamUtils.setQueryParam("u", "c", "9"));
        // An empty value drops the pair but leaves the separator that preceded it.
        assertEquals("u?a=1&", QueryParamUtils.setQueryParam("u?a=1&b=2", "b", ""));
    }
}
