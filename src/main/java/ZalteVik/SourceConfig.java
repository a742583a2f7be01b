/*
 * Extends BookInfo with rule strings for extracting a page's real URL, an optional prefix and a
 * title, plus a URL template and two extra text fields. The rule getters parse their string again
 * on each call and return null when that rule is null.
 */
package ZalteVik;

public class SourceConfig extends BookInfo {
    public final String category2;
    public final String extra;
    public final String realUrlRule;
    public final String prefixRule;
    public final String titleRule;
    public final String urlTemplate;

    public SourceConfig(String realUrlRule, String prefixRule, String titleRule, String urlTemplate) {
        // Leaves name, site and search URLs null, sets encoding "undetermined" and category2
        // "all", and leaves extra empty.
        this(null, null, null, "undetermined", "all", "", realUrlRule, prefixRule, titleRule, urlTemplate);
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public ExtractRule getPrefixRule() {
        return ExtractRule.parse(prefixRule);
    }

    public ExtractRule getTitleRule() {
        return ExtractRule.parse(titleRule);
    }

    public String getCategory2() {
        return category2;
    }

    public ExtractRule getRealUrlRule() {
        return ExtractRule.parse(realUrlRule);
    }

    public String getExtra() {
        return extra;
    }

    public SourceConfig(String sourceName, String sourceUrl, String searchUrl, String encoding, String category2, String extra, String realUrlRule, String prefixRule, String titleRule, String urlTemplate) {
        super(sourceName, sourceUrl, searchUrl, encoding);
        this.category2 = category2;
        this.extra = extra;
        this.realUrlRule = realUrlRule;
        this.prefixRule = prefixRule;
        this.titleRule = titleRule;
        this.urlTemplate = urlTemplate;
    }
}
