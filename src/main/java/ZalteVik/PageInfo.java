/*
 * Holds one page's title, URL, key and value, each set once in the constructor and read back
 * through its matching getter, with no other behaviour.
 */
package ZalteVik;

public class PageInfo {
    public final String pageTitle;
    public final String pageUrl;
    public final String pageKey;
    public final String pageValue;

    public PageInfo(String pageTitle, String pageUrl, String pageKey, String pageValue) {
        this.pageTitle = pageTitle;
        this.pageUrl = pageUrl;
        this.pageKey = pageKey;
        this.pageValue = pageValue;
    }

    public String getPageKey() {
        return pageKey;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getPageValue() {
        return pageValue;
    }

    public String getPageTitle() {
        return pageTitle;
    }
}
