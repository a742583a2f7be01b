/*
 * Turns a page item's search page into a grouped list of entry links, driven by the SourceRule
 * found under the item's display source name. eventStart builds the search URL and starts a fetch,
 * either through a WebCodeLoader created on the UI thread or through the WebCodeGetter it was
 * handed. The result comes back in getCodeSuccess or getCodeFailure. A skip rule can send one more
 * fetch and return early, so getCodeSuccess then runs again on the target page. Otherwise the page
 * is cut into sub-source blocks, titles, names and links are pulled from each, and one PageGroup,
 * an empty signal or an error is posted to the manager.
 */
package app.source;

import ZalteVik.ExtractRule;
import ZalteVik.SearchTask;
import app.searcher.AppBootstrap;
import ZalteVik.SearchCallback;
import ZalteVik.WebCodeThread;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;
import app.dns.WebCodeLoader;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFetcher extends WebCodeThread {

  public final AppBootstrap manager;
  public final PageItem task;
  public final SearchCallback request;
  public final SourceRule rule;
  public final int itemWaitTime;
  /**
   * Kept so that getCodeSuccess can start the skip follow-up fetch through the same getter; it
   * stays null until eventStart runs.
   */
  public WebCodeGetter callback;

  public SearchFetcher(AppBootstrap manager, PageItem task, SearchCallback request) {
    super(manager.getAppContext());
    this.manager = manager;
    this.task = task;
    this.request = request;
    // The cast expects the site registered under the task's display source name to be a
    // SourceRule, and that rule must exist, because the next line reads from it.
    this.rule = (SourceRule) manager.findSite(task.getShowSourceName());
    this.itemWaitTime = rule.getWaitSeconds("itemWait");
  }

  @Override
  public void eventStart(WebCodeGetter callback) {
    this.callback = callback;
    var url = buildSearchUrl();
    // WebPage2 sources load through a WebCodeLoader created on the UI thread; other types go
    // through the callback.
    if (rule.getSiteName().equals("WebPage2")) {
      manager.getActivity().runOnUiThread(() -> requestPage(url));
    } else {
      // The same cache check picks the policy here and in the skip path: when
      // webCodeUseCacheAllowed says yes, the local-first policy is used, otherwise the
      // network-first one. Request id 0 is used for every fetch in this class.
      if (manager.webCodeUseCacheAllowed(url, rule.getCacheMode())) {
        callback.fetch(0, url, WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst, null, itemWaitTime);
      } else {
        callback.fetch(0, url, WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalNotReturn, null, itemWaitTime);
      }
    }
  }

  @Override
  public void getCodeFailure(ErrorInfo e) {
    // On failure the cache for the task's template is dropped before the error is posted.
    // getCodeSuccess stores the result's message into that template.
    WebCodeGetter.deleteCache(manager.getAppContext(), task.getTemplate());
    manager.postError(request, task, e.getError());
  }

  @Override
  public void getCodeSuccess(ResultInfo resultInfo) {
    String itemBaseUrl = resultInfo.getMessage();
    task.setTemplate(itemBaseUrl);
    String code = SearchTask.normalizeHtml(resultInfo.getSource());
    // A body whose entire text is wrapped in braces, like a JSON object, goes through stripHtml
    // before any regex runs.
    if (code.matches("\\s*\\{[\\w\\W]*\\}\\s*")) code = AppBootstrap.stripHtml(code);
    var data = (String) resultInfo.getData();

    var skipRule = rule.getSkipRule();
    // The skip rule is only tried when the result carries no data. The follow-up requests below
    // pass the target URL as their extra argument, while eventStart and requestPage pass null, so
    // a page reached by a skip is parsed normally.
    if (TextUtils.isEmpty(data) && skipRule != null) {
      String skipRegex = skipRule.getPattern();
      if (!TextUtils.isEmpty(skipRegex)) {
        Matcher matcher = Pattern.compile(skipRegex).matcher(code);
        if (matcher.find()) {
          // group(groupCount()) takes the last capture group, or the whole match when the pattern
          // has no groups; every extraction in this class uses the same convention.
          String itemUrl = ExtractRule.applySteps(matcher.group(matcher.groupCount()), skipRule.getSteps());
          String skipTemplate = rule.getRealUrlTemplate();
          if (skipTemplate == null) {//如果无需网络请求跳转url
            code = AppBootstrap.makeAbsoluteUrl(itemBaseUrl, itemUrl);
          } else {//需要进行网络请求，跳转一次以获取真实搜索url
            // quoteReplacement keeps any '$' or '\' in the URLs literal instead of letting them be
            // read as group references.
            String realTemplate = skipTemplate.replaceAll("\\{SkipUrlOrId\\}", Matcher.quoteReplacement(itemUrl))
                .replaceAll("\\{SearchUrlOrId\\}", Matcher.quoteReplacement(task.getPageUrl()));
            code = AppBootstrap.resolveRequestUrl(itemBaseUrl, AppBootstrap.expandPlaceholders(manager.getAppContext(), realTemplate));
          }
          if (rule.getSiteName().equals("WebPage2")) {
            new WebCodeLoader(manager.getActivity(), this, 0, code, code, itemWaitTime, manager.webCodeUseCacheAllowed(code, rule.getCacheMode()));
          } else {
            if (manager.webCodeUseCacheAllowed(code, rule.getCacheMode())) {
              callback.fetch(0, code, WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst, code, itemWaitTime);
            } else {
              callback.fetch(0, code, WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalNotReturn, code, itemWaitTime);
            }
          }
          new StringBuilder().append("getCodeSuccess: skip ").append(code).append(" to get item");
          return;
        }
      }
    }

    //提取子源名称
    ArrayList<String> sonNamesRepeatable = new ArrayList<>();
    var listRule = rule.getListRule();
    if (listRule != null) {
      Matcher matcher = Pattern.compile(listRule.getPattern()).matcher(code);
      while (matcher.find()) {
        sonNamesRepeatable.add(ExtractRule.applySteps(matcher.group(matcher.groupCount()), listRule.getSteps()));
      }
    }
    //截取正文区域
    var contentRule = rule.getContentRule();
    if (contentRule != null) {
      String contentRegex = contentRule.getPattern();
      if (!TextUtils.isEmpty(contentRegex)) {
        // MULTILINE lets ^ and $ in the content pattern anchor at line breaks inside the page.
        Matcher matcher = Pattern.compile(contentRegex, Pattern.MULTILINE).matcher(code);
        if (matcher.find()) {
          String content = matcher.group(matcher.groupCount());
          // The last group can be null when it did not take part in the match; in that case the
          // page text is kept whole.
          if (content != null) code = content;
        }
      }
    }
    ArrayList<String> sonCodes = new ArrayList<>();
    ArrayList<String> properties = new ArrayList<>();
    String itemBaseRegex = rule.getSplitter();
    String showCount = rule.getSourceSelector();

    int sonNum = -1;
    try {
      // A value that is not a number, including "allSource" or a name list, leaves sonNum at -1. A
      // positive number selects the partial-display limit used in the extraction loop.
      sonNum = Integer.parseInt(showCount);
    } catch (Exception e) {}
    if (!TextUtils.isEmpty(itemBaseRegex)) {//多源码
      String[] codes = AppBootstrap.splitIfContains(code, itemBaseRegex);

      // Filtering happens only for a non-empty selector that is not "allSource" and not a positive
      // number. This covers "anySource" and "@"-separated source names.
      if (!TextUtils.isEmpty(showCount) && !showCount.equals("allSource") && sonNum <= 0) {//不是全显示或局部显示(筛选)
        if (showCount.equals("anySource")) {//显示任意一个子源，此处是第一个
          sonCodes.add(codes[0]);
          properties.add("");
        } else {//选择特定的子源
          var needs = AppBootstrap.splitIfContains(showCount, "@");//处理要显示的指定源
          // Without list-rule names, each wanted name is matched against the block texts by
          // substring or full regex. With names, it is matched by position: name j maps to block
          // j, which the bounds check keeps inside codes.
          if (sonNamesRepeatable.isEmpty()) {//取出规则匹配的
            for (var name : needs) {
              for (var code2 : codes) {
                if (code2.contains(name) || code2.matches(name)) {
                  sonCodes.add(code2);
                  properties.add(name);
                  break;
                }
              }
            }
          } else {//取出用户选取的
            for (var name : needs) {
              for (int j = 0; j < sonNamesRepeatable.size(); j++) {
                var name2 = sonNamesRepeatable.get(j);
                if (TextUtils.equals(name2, name) && j < codes.length) {
                  sonCodes.add(codes[j]);
                  properties.add(name2);
                  break;
                }
              }
            }
          }
          if (sonCodes.isEmpty()) {//没找到就取第一个
            sonCodes.add(codes[0]);
            properties.add("");
          }
        }
      } else {//全显示或局部显示
        // Every block is kept. Labels come from the list rule when it found any; otherwise they
        // are numbered from 1. When the two lists differ in length, blocks past the label list get
        // no name.
        sonCodes.addAll(Arrays.asList(codes));
        if (sonNamesRepeatable.isEmpty()) {
          for (int j = 0; j < codes.length; j++) {
            properties.add("子源" + (j + 1));
          }
        } else {
          properties.addAll(sonNamesRepeatable);
        }
      }
    } else {//单源码
      sonCodes.add(code);
      properties.add("");
    }

    //最后进一步截取所需要的源码
    //进入子链接筛选构建集合
    LinkedHashMap<String, String> pageBuild = new LinkedHashMap<>();
    LinkedList<String> pageTitleBuild = new LinkedList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> urls = new ArrayList<>();
    // itemIndex and sonIndex count only the blocks that yield links. For example, with sonNum 2:
    // the first such block gets sonIndex 0 (itemIndex 1 ≤ 2), the second gets 1 (itemIndex 2 ≤ 2),
    // and the third gets itemIndex 3 and ends the loop. So at most sonNum blocks are kept.
    int itemIndex = -1;
    for (int i = 0; i < sonCodes.size(); i++) {
      code = sonCodes.get(i);
      names.clear();
      urls.clear();
      //(2)提取标题
      String pageTitle = "";
      var titleRule = rule.getTitleRule();
      if (titleRule != null) {
        Matcher matcher = Pattern.compile(titleRule.getPattern()).matcher(code);
        if (matcher.find()) {
          pageTitle = ExtractRule.applySteps(matcher.group(matcher.groupCount()), titleRule.getSteps());
        }
      }
      pageTitleBuild.add(pageTitle);
      //(3)提取条目名

      var nameRule = rule.getNameRule();
      if (nameRule != null) {
        Matcher matcher = Pattern.compile(nameRule.getPattern()).matcher(code);
        while (matcher.find()) {
          names.add(ExtractRule.applySteps(matcher.group(matcher.groupCount()), nameRule.getSteps()));
        }
      }

      //(4)提取详情页
      var itemRule = rule.getItemUrlRule();
      // A missing link rule aborts the whole parse with an error, even if other rules are present.
      if (itemRule == null) {
        manager.postError(request, task, new NullPointerException("itemUrlRegex is null object"));
        return;
      }
      String itemRegex = itemRule.getPattern();
      Pattern pattern3 = Pattern.compile(itemRegex);
      Matcher matcher3 = pattern3.matcher(code);
      while (matcher3.find()) {
        urls.add(ExtractRule.applySteps(matcher3.group(matcher3.groupCount()), itemRule.getSteps()));
      }

      if (urls.isEmpty()) {//没有条目链接则跳过该子源
        continue;
      }

      int sonIndex = itemIndex + 1;
      if (sonNum > 0) {
        itemIndex += 2;
        if (itemIndex > sonNum) break;
      }
      String sonName = "";
      if (i < properties.size()) {
        sonName = properties.get(i);
      }

      for (int j = 0; j < urls.size(); j++) {
        String dataItem = urls.get(j);
        String itemName;
        // Links beyond the extracted names are labelled by their 1-based position, so 3 links with
        // 1 name give the labels name, "2", "3".
        if (names.isEmpty() || j >= names.size()) {
          itemName = String.valueOf((j + 1));
        } else {
          itemName = names.get(j);
        }
        // Keys go into a LinkedHashMap, so an equal label later on replaces the earlier link while
        // keeping the first insertion position.
        if (sonCodes.size() > 1) {//多源，对子源进行名字编号
          if (!TextUtils.isEmpty(sonName)) {//进入规则有源名称
            pageBuild.put("源[" + sonName + "]-" + AppBootstrap.optimizeItemName(itemName), dataItem);
          } else {
            pageBuild.put("源" + sonIndex + "-" + AppBootstrap.optimizeItemName(itemName), dataItem);
          }
        } else {//单源只标记条目即可
          pageBuild.put(AppBootstrap.optimizeItemName(itemName), dataItem);
        }
      }
      itemIndex = sonIndex;
    }

    // A page whose blocks all lack links ends here as an empty result, not as an error.
    if (pageBuild.isEmpty()) {//搜搜为空，代表该源链接规则没有找到列表，所以无结果
      manager.postEmpty(request, task);
    } else {
      var item = new PageGroup(itemBaseUrl, rule.getSiteName(), task.getShowSourceName(), pageBuild, rule.getSearchUrl(), pageTitleBuild);
      manager.postParsed(request, item);
    }
  }

  /**
   * Must run on the UI thread, as eventStart arranges. The null extra argument marks this as a
   * first request, so the skip rule can apply to its result.
   */
  public final void requestPage(String url) {
    new WebCodeLoader(manager.getActivity(), this, 0, url, null, itemWaitTime, manager.webCodeUseCacheAllowed(url, rule.getCacheMode()));
  }


  /**
   * {SearchUrlOrId} in the template becomes the task's page URL, other placeholders are expanded,
   * and the result is resolved against the task template. Without a template, the page URL itself
   * is resolved.
   */
  public String buildSearchUrl() {
    var searchUrlRule = rule.getSearchUrlTemplate();
    String url;
    if (searchUrlRule != null) {
      url = AppBootstrap.expandPlaceholders(manager.getAppContext(), searchUrlRule.replaceAll("\\{SearchUrlOrId\\}", Matcher.quoteReplacement(task.getPageUrl())));
    } else {
      url = task.getPageUrl();
    }
    url = AppBootstrap.resolveRequestUrl(task.getTemplate(), url);
    return url;
  }

}
