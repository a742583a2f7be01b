/*
 * Holds the raw rule strings of one search source. The six detail-page rules go to SourceConfig,
 * and the search-side ones are kept here. Each ExtractRule getter calls ExtractRule.parse on the
 * stored text at every call instead of keeping a parsed object, so a fetcher that reads a rule in
 * a loop parses it again each time. The plain getters return the template and selector strings
 * unchanged.
 */
package app.source;

import ZalteVik.ExtractRule;
import ZalteVik.SourceConfig;

public class SourceRule extends SourceConfig {
    /**
     * Regex that SearchFetcher uses to cut a result page into sub-source blocks; empty means the
     * page is one block.
     */
    public final String splitter;
    /**
     * Read by SearchFetcher as "allSource", "anySource", a positive count of blocks to keep, or
     * "@"-separated source names.
     */
    public final String sourceSelector;
    public final String listRuleText;
    public final String titleRuleText;
    public final String nameRuleText;
    public final String itemUrlRuleText;

    public final String contentRuleText;

    public final String searchUrlTemplate;
    /**
     * When null, the skip match itself, made absolute, is fetched next. Otherwise {SkipUrlOrId}
     * and {SearchUrlOrId} are filled in and that URL is requested.
     */
    public final String realUrlTemplate;
    public final String skipRule;
    public final String seedRule;
    public final String extraRule;
    public final String splitRule;
    public final String headerRule;
    public final String refererRule;
    public final String originRule;
    public final String pageRule;

    public SourceRule(
            String sourceKey,
            String sourceType,
            String sourceName,
            String sourceChar,
            String seedRule,
            String pageRule,
            String refererRule,
            String originRule,
            String splitRule,
            String headerRule,
            String extraRule,
            String searchUrlTemplate,
            String skipRule,
            String realUrlTemplate,
            String contentRuleText,
            String splitter,
            String sourceSelector,
            String listRuleText,
            String titleRuleText,
            String nameRuleText,
            String itemUrlRuleText,
            String detailRuleText,
            String chapterRuleText,
            String coverRuleText,
            String authorRuleText,
            String introRuleText,
            String updateRuleText) {
        // The detail, chapter, cover, author, intro and update rules go only to the superclass;
        // this class keeps the rest as final fields.
        super(sourceKey, sourceType, sourceName, sourceChar, detailRuleText, chapterRuleText, coverRuleText, authorRuleText, introRuleText, updateRuleText);
        this.seedRule = seedRule;
        this.pageRule = pageRule;
        this.refererRule = refererRule;
        this.originRule = originRule;
        this.splitRule = splitRule;
        this.headerRule = headerRule;
        this.extraRule = extraRule;
        this.searchUrlTemplate = searchUrlTemplate;
        this.skipRule = skipRule;
        this.realUrlTemplate = realUrlTemplate;
        this.splitter = splitter;
        this.sourceSelector = sourceSelector;
        this.listRuleText = listRuleText;
        this.titleRuleText = titleRuleText;
        this.nameRuleText = nameRuleText;
        this.itemUrlRuleText = itemUrlRuleText;
        this.contentRuleText = contentRuleText;
    }

    public ExtractRule getTitleRule() {
        return ExtractRule.parse(titleRuleText);
    }

    public String getSourceSelector() {
        return sourceSelector;
    }

    public ExtractRule getNameRule() {
        return ExtractRule.parse(nameRuleText);
    }

    public ExtractRule getContentRule() {
        return ExtractRule.parse(contentRuleText);
    }

    public String getSplitter() {
        return splitter;
    }

    /**
     * SearchFetcher uses this rule's pattern to find a link to follow before parsing, and skips
     * that step when the pattern is empty.
     */
    public ExtractRule getSkipRule() {
        return ExtractRule.parse(skipRule);
    }

    public ExtractRule getListRule() {
        return ExtractRule.parse(listRuleText);
    }

    public String getSearchUrlTemplate() {
        return searchUrlTemplate;
    }

    public String getRealUrlTemplate() {
        return realUrlTemplate;
    }

    /**
     * SearchFetcher treats a null result here as an error that stops the search parse.
     */
    public ExtractRule getItemUrlRule() {
        return ExtractRule.parse(itemUrlRuleText);
    }

    public ExtractRule getPageRule() {
        return ExtractRule.parse(pageRule);
    }

    public ExtractRule getSeedRule() {
        return ExtractRule.parse(seedRule);
    }

    public ExtractRule getExtraRule() {
        return ExtractRule.parse(extraRule);
    }

    public ExtractRule getSplitRule() {
        return ExtractRule.parse(splitRule);
    }

    public ExtractRule getHeaderRule() {
        return ExtractRule.parse(headerRule);
    }

    public ExtractRule getRefererRule() {
        return ExtractRule.parse(refererRule);
    }

    public ExtractRule getOriginRule() {
        return ExtractRule.parse(originRule);
    }
}
