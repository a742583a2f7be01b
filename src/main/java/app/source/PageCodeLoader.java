/*
 * Turns a page's HTML into result items using the regex rules in the SourceRule that comes with
 * the request. eventStart keeps the callback and passes the request straight to getCodeSuccess.
 * getCodeSuccess may first narrow the HTML with a seed rule. It then fills parallel lists from up
 * to six rules and joins them by index into PageItem objects, which it hands to dispatchResults. A
 * missing page or referer rule, or a failure, calls context.refresh() and dispatches nothing.
 */
package app.source;

import app.ads.UrlHasher;

import ZalteVik.BookInfo;
import ZalteVik.ExtractRule;
import app.searcher.AppBootstrap;
import ZalteVik.SearchTask;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import video.match.VideoTask;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageCodeLoader extends SearchTask {
    public final ResultInfo request;
    public final SourceRule rules;
    public WebCodeGetter callback;

    public final AppBootstrap context;

    /**
     * request.getData() has to be both a BookInfo and a SourceRule, because both casts run on it;
     * any other type throws ClassCastException.
     */
    public PageCodeLoader(ResultInfo request, AppBootstrap manager) {
        super(manager, (BookInfo) request.getData());
        this.request = request;
        this.rules = (SourceRule) request.getData();
        this.context = manager;
    }

    @Override
    public void eventStart(WebCodeGetter callback) {
        this.callback = callback;
        // No fetch happens here: the request itself is handled as the result, so its source must
        // already hold the page HTML.
        getCodeSuccess(request);
    }

    @Override
    public void getCodeFailure(ErrorInfo error) {
        // A failure dispatches no items; it only asks the context to refresh.
        context.refresh();

    }

    @Override
    public void getCodeSuccess(ResultInfo result) {
        String cntPart = SearchTask.normalizeHtml(result.getSource());

        ArrayList<VideoTask> resultBeans = new ArrayList<>();
        ArrayList<String> pageList = new ArrayList<>();
        ArrayList<String> urlList = new ArrayList<>();
        ArrayList<String> splitList = new ArrayList<>();
        ArrayList<String> titleList = new ArrayList<>();
        ArrayList<String> originDomainList = new ArrayList<>();
        ArrayList<String> descList = new ArrayList<>();

        Matcher matcherFil;
        //先用范围规则截取要解析的内容
        ExtractRule extractRule = rules.getSeedRule();
        if (extractRule != null) {
            String searchRule = extractRule.getPattern();
            if (!TextUtils.isEmpty(searchRule)) {
                // Only the seed pattern uses MULTILINE, so ^ and $ match at each line break; the
                // later patterns use default flags.
                matcherFil = Pattern.compile(searchRule, Pattern.MULTILINE).matcher(cntPart);

                if (matcherFil.find()) {
                    // Only the first match is used, and it is cut to its last capture group, or to
                    // the whole match when the pattern has no groups (groupCount 0). With no
                    // match, the whole normalized page is parsed.
                    String tmpPart = matcherFil.group(matcherFil.groupCount());
                    if (tmpPart != null) {
                        cntPart = tmpPart;
                    }
                }
            }
        }


        extractRule = rules.getPageRule();
        // The page rule is required: without it, or with an empty pattern, the parse stops before
        // any item is built.
        if (extractRule == null) {
            context.refresh();
            return;
        } else {
            String searchRule = extractRule.getPattern();
            if (TextUtils.isEmpty(searchRule)) {
                context.refresh();
                return;
            } else {
                matcherFil = Pattern.compile(searchRule).matcher(cntPart);
            }
        }
        // Each match adds one entry, in document order; that order is what pairs it with the link
        // at the same index later.
        while (matcherFil.find()) {
            String tmpTitle = matcherFil.group(matcherFil.groupCount());
            String title = AppBootstrap.stripHtml(ExtractRule.applySteps(tmpTitle, extractRule.getSteps()));
            pageList.add(title);
        }


        // The referer rule is also required, and its match count sets how many items are built.
        extractRule = rules.getRefererRule();
        if (extractRule == null) {
            context.refresh();
            return;
        } else {
            String searchRule = extractRule.getPattern();
            if (TextUtils.isEmpty(searchRule)) {
                context.refresh();
                return;
            } else {
                matcherFil = Pattern.compile(searchRule).matcher(cntPart);
            }
        }
        while (matcherFil.find()) {
            String tmpUrl = matcherFil.group(matcherFil.groupCount());
            String url = ExtractRule.applySteps(tmpUrl, extractRule.getSteps());
            urlList.add(url);
        }

        // The split, header, origin and extra rules are optional; when one is absent its list
        // stays empty and its field is null in every item.
        extractRule = rules.getSplitRule();
        if (extractRule != null) {
            String searchRule = extractRule.getPattern();
            if (!TextUtils.isEmpty(searchRule)) {
                matcherFil = Pattern.compile(searchRule).matcher(cntPart);
                while (matcherFil.find()) {
                    String tmpAuth = matcherFil.group(matcherFil.groupCount());
                    String name = AppBootstrap.stripHtml(ExtractRule.applySteps(tmpAuth, extractRule.getSteps()));
                    splitList.add(name);
                }
            }
        }

        extractRule = rules.getHeaderRule();
        if (extractRule != null) {
            String searchRule = extractRule.getPattern();
            if (!TextUtils.isEmpty(searchRule)) {
                matcherFil = Pattern.compile(searchRule).matcher(cntPart);
                while (matcherFil.find()) {
                    String tmpAuth = matcherFil.group(matcherFil.groupCount());
                    String name = AppBootstrap.stripHtml(ExtractRule.applySteps(tmpAuth, extractRule.getSteps()));
                    titleList.add(name);
                }
            }
        }

        //原文源
        extractRule = rules.getOriginRule();
        if (extractRule != null) {
            String searchRule = extractRule.getPattern();
            if (!TextUtils.isEmpty(searchRule)) {
                matcherFil = Pattern.compile(searchRule).matcher(cntPart);
                while (matcherFil.find()) {
                    String tmpAuth = matcherFil.group(matcherFil.groupCount());
                    // Relative links are resolved against result.getMessage(), the same value that
                    // is refetched below as the page address.
                    String origin = AppBootstrap.makeAbsoluteUrl(result.getMessage(), ExtractRule.applySteps(tmpAuth, extractRule.getSteps()));
                    originDomainList.add(origin);
                }
            }
        }

        extractRule = rules.getExtraRule();
        if (extractRule != null) {
            String searchRule = extractRule.getPattern();
            if (!TextUtils.isEmpty(searchRule)) {
                matcherFil = Pattern.compile(searchRule).matcher(cntPart);
                while (matcherFil.find()) {
                    String tmpAuth = matcherFil.group(matcherFil.groupCount());
                    String desc = AppBootstrap.stripHtml(ExtractRule.applySteps(tmpAuth, extractRule.getSteps()));
                    descList.add(desc);
                }
            }
        }

        // Items are joined by index and driven by urlList. For example, with 3 links and 2 titles
        // the third item gets a null title. Extra entries in the other lists beyond the link count
        // are dropped.
        for (int index = 0; index < urlList.size(); index++) {
            String pageUrl = urlList.get(index);
            String pageTtl = null;
            if ((pageList.size() != 0) && index < pageList.size()) {
                pageTtl = pageList.get(index);
            }

            String splitTtl = null;
            if ((splitList.size() != 0) && index < splitList.size()) {
                splitTtl = splitList.get(index);
            }

            String headerTtl = null;
            if ((titleList.size() != 0) && index < titleList.size()) {
                headerTtl = titleList.get(index);
            }

            String originTtl = null;
            if ((originDomainList.size() != 0) && index < originDomainList.size()) {
                originTtl = originDomainList.get(index);
            }

            String descTtl = null;
            if ((descList.size() != 0) && index < descList.size()) {
                descTtl = descList.get(index);
            }

            // Arguments are positional and must follow PageItem's constructor order; the last two
            // fill its template with the page address and its pageUrl with the matched link.
            PageItem pageItem = new PageItem(
                    rules.getDetailUrl(),
                    splitTtl,
                    rules.getCoverUrl(),
                    headerTtl,
                    rules.getSourceId(),
                    pageTtl,
                    originTtl,
                    descTtl,
                    rules.getAuthor(),
                    result.getMessage(),
                    pageUrl
            );
            resultBeans.add(pageItem);
        }
        pageList.clear();
        urlList.clear();
        originDomainList.clear();
        splitList.clear();
        titleList.clear();
        descList.clear();
        // A refresh of the page is tried only when nothing was parsed, the fetch reported success
        // and the rule's category passes isUsableValue.
        if (resultBeans.isEmpty() && result.isSuccess() && SearchTask.isUsableValue(rules.getCategory())) {
            String target = result.getMessage();
            String key = UrlHasher.buildPathKey(target);
            // The cache file is named "WebPageCode" plus the hashed page address, inside the app
            // cache directory.
            File targetFile = new File(context.getAppContext().getCacheDir(), "WebPageCode" + key);
            if (targetFile.exists()) {
                long time = targetFile.lastModified();
                long now = System.currentTimeMillis();
                // 1 * 60 * 60 * 1000 = 3,600,000 ms, which is one hour. A cached copy older than
                // that is fetched again through the callback, and this call returns without
                // dispatching. A missing or fresher file falls through and dispatches the empty
                // list.
                if (now-time>1 * 60 * 60 * 1000L) {
                    //缓存超过一小时未更新
                    callback.getWebCodeFromUrlWithPolicy(target,
                            WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalNotReturn);
                    return;
                }
            }
        }

        dispatchResults(resultBeans);
    }


}
