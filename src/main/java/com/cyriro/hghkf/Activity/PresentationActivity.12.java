package com.cyriro.hghkf.Activity;

import search.ParseCallback;
import ZalteVik.CodeCallback;
import ZalteVik.Refreshable;
import ZalteVik.BookInfo;
import ZalteVik.FilterGroup;
import ZalteVik.SearchManager;

import app.dns.WebCodeGetter;
import app.dns.ResultInfo;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyriro.hghkf.Widget.SwipeView.SwipeRefreshLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wang.avi.AVLoadingIndicatorView;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ZenneLio.VideoTypeDetector;
import sources.Source;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen that fills its views from either a douban subject page or a page carrying
 * window.__INITIAL_STATE__, then resolves episode sources for playback.
 */
public class PresentationActivity extends BaseActivity implements ParseCallback, View.OnClickListener
        , View.OnLongClickListener, Refreshable
{
    public String category,
            year;

    public View selectedView;

    public TextView titleText,
            titleView,
            emptyView,
            introView;

    public LinearLayout
            infoContainer,
            episodeLayout,
            roleLayout;

    public SwipeRefreshLayout refreshLayout;

    public BottomSheetDialog bottomSheet;

    public Source currentSource;

    public boolean
            forceNetwork,
            pendingReload;

    public SearchManager
            searchManager;

    public JSONObject detailJson;

    public FilterGroup sourceProvider;

    public Handler mainHandler;

    public WebCodeGetter sourceLoader;

    public String
            dockey,
            subjectId;

    public boolean
            loading,
            offlineMode=false;

    public Boolean hasSearchConfig = null;

    public Boolean analysisApiLoaded = null;

    public boolean showAbstract = true,
            isChecked;

    public BookInfo sniffConfig;
    public AVLoadingIndicatorView loadingView;

    public final void onBottomSheetDismiss(DialogInterface dialogInterface)
    {
        // Cleared on dismiss so that the closed sheet is not reused.
        bottomSheet=null;
    }

    // Headers are appended to the url as "|Header={json}"
    public final Map parseHeaders(Object source)
    {
        if(!(source instanceof String))return null;

        String str=(String)source;
        String mark = "|Header=";

        int index = str.indexOf(mark);
        if (index > 0)
        {
            try
            {
                JSONObject json=new JSONObject(str.substring(index + mark.length()));

                Map<String, String> map=new HashMap<>();

                Iterator<String> keys = json.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();

                    // getString converts non-string values to text, so a numeric header value
                    // becomes its decimal string.
                    String value = json.getString(key);

                    map.put(key, value);
                }

                return map;

            }catch(Exception e){

                e.printStackTrace();
            }
        }
        return null;
    }

    public void onSourceTagClick(TextView tv)
    {
        if(tv==null || tv.getTag()==null) return;

        // The label is selected before the data checks, so it appears selected even when a tip is
        // shown instead of loading.
        selectLabel((String)tv.getTag());

        final String key = (String) tv.getTag();

        final FilterGroup filter = this.sourceProvider;

        if(filter!=null && filter.getOptions()!=null)
        {
            if(currentSource==null)
            {
                showTip("来源数据异常，请刷新重试");
                return;
            }

            final String source = (String) sourceProvider.getOptions().get(key);

            if (source == null)
            {
                showTip("选集数据异常");

                return;
            }

            searchManager.loadSource(currentSource, sourceProvider, source, new CodeCallback()
            {
                @Override
                public void onFailure(Exception e)
                {
                    PresentationActivity.invokeShowStatus(PresentationActivity.this, "获取失败，请换源重试！");
                }

                @Override
                public void onSuccess(String code, Object data)
                {
                    // The callback can arrive after the screen is closing, and playback is not
                    // started then.
                    if (!isFinishing()) startPlayActivity(key, code, source, data);
                }
            });

            try
            {
                // Expected to be the tag's grandparent. If the cast fails, the previous selection
                // is kept.
                selectedView = (ViewGroup) tv.getParent().getParent();
            }
            catch (Exception ignored)
            {
            }

        }else showTip("选集数据加载中，请稍候");
    }

    public String resolveSource(String url, Object data)
    {
        // Checked first, so offline mode never touches sourceProvider. Otherwise sourceProvider
        // and its group tag must be non-null.
        if(offlineMode)return "unknown";

        String format=sourceProvider.getGroupTag();

        if (format.equals("undetermined"))
        {
            // A null detection falls through to the data check and then to the group tag itself.
            String detected = VideoTypeDetector.getVideoFormat(url);

            if (detected != null) return detected;
        }

        if (data instanceof String)
        {
            String subFormat = detectFormat(data);

            if (subFormat.equals("unknown")) return "unknown";

            // Only m3u8/hls, mp4 and flv override the tag, and "hls" maps to "m3u8". Any other
            // known format, e.g. "ts", yields the group tag.
            return (subFormat.equals("m3u8") || subFormat.equals("hls")) ? "m3u8" : subFormat.equals("mp4") ? "mp4" : subFormat.equals("flv") ? "flv" : format;
        }

        return format;
    }

    public void showEmptyTip()
    {
        refreshLayout.setRefreshing(false);

        loading=false;

        loadingView.setVisibility(View.GONE);

        emptyView.setVisibility(View.GONE);

        // hasSearchConfig and analysisApiLoaded are boxed and start as null. The toast text below
        // unboxes both on every call, so both must be set before this runs or it throws. When
        // neither is configured, the combined message replaces tip.
        String tip = offlineMode ? (!analysisApiLoaded ? "请添加 解析接口 或 订阅！" : "无结果！") : (!hasSearchConfig ? "请添加 搜索配置 或 订阅！" : "未匹配到资源！");

        Toast.makeText(this,
                (!hasSearchConfig && !analysisApiLoaded ? "请添加 自定义 或 订阅！" : tip), Toast.LENGTH_SHORT).show();
    }

    public final void onUrlInputConfirm(EditText et, String mark, DialogInterface dialogInterface, int which)
    {
        String msg = null, text = et.getText().toString();

        // Checked in this order. The "http" prefix also admits https links. Only text that passes
        // all checks is saved; otherwise a toast is the only effect.
        if (text.equals("")) msg = "数据不能为空！";

        else if (text.matches("\\s+.*")) msg = "不能以空字符开头！";

        else if (!text.startsWith("http")) msg = "请输入链接！";

        if (msg != null) Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();

        else saveCustomData("videoManager", mark, "skipUrl", text, true);
    }

    public String cleanField(String key)
    {
        // A null key throws. Semicolons separate multiple values, e.g. "A;B" is shown as "A B".
        if(key.equals("")) return "未知";

        return key.replaceAll(";", " ");
    }

    public void handleWebCodeSuccess(ResultInfo info)
    {
        String html = info.getHtml();

        // Recorded before parsing, so it reflects the fetch result even if parsing below fails.
        forceNetwork = info.isSuccess();

        if (info.getMessage().contains("douban.com"))
        {
            try
            {
                // Cleared before labels are added so that a repeated result does not duplicate
                // them.
                infoContainer.removeAllViews();

                Pattern pat = Pattern.compile("<div class=\"sub-meta\">([\\w\\W]*?)</div>");

                Matcher mat = pat.matcher(html);

                if (mat.find())
                {
                    String doubanMeta = PlayerActivity.stripHtmlTags(mat.group());
                    
                    String[] metaParts = SearchManager.split(doubanMeta, "/");

                    // Set to true only when this page supplied the year, so the year update and
                    // the sniff below do not run when year was already set.
                    boolean flag = false;

                    for (String meta : metaParts)
                    {
                        addLabelView(meta.trim());

                        if (TextUtils.isEmpty(year))
                        {
                            if (meta.contains("首播") || meta.contains("上映"))
                            {
                                Pattern pat2 = Pattern.compile("\\d{4}");

                                Matcher mat2 = pat2.matcher(meta);

                                if (mat2.find())
                                {
                                    year = mat2.group();
                                    flag = true;
                                }
                            }
                        }

                        if (TextUtils.isEmpty(category))
                        {
                            // Within one fragment a talk-show or reality match wins over
                            // animation. Once category is set, later fragments leave it alone.
                            if (meta.contains("动画")) category = "动漫";

                            if (meta.contains("真人秀") || meta.contains("脱口秀")) category = "综艺";
                        }
                    }

                    Pattern pat2 = Pattern.compile("<meta itemprop=\"name\" content=\".*?-(.*?)\">");

                    Matcher mat3 = pat2.matcher(html);
                        
                    if(mat3.find())
                    {
                        String matStr = mat3.group(1);
                            
                        // Runs after the fragments, so a film title overrides whatever category
                        // they chose.
                        if((matStr != null) && matStr.contains("电影")) category = "电影";
                    }

                    Pattern reviewPat = Pattern.compile("<meta itemprop=\"reviewCount\" content=\"(.*?)\">");

                    Matcher reviewMat = reviewPat.matcher(html);
                        
                    if (reviewMat.find()) addLabelView("豆瓣" + reviewMat.group(1) + "看过");
                        
                    Pattern scorePat = Pattern.compile("<meta itemprop=\"ratingValue\" content=\"(.*?)\">");
                        
                    Matcher scoreMat = scorePat.matcher(html);
                        
                    if (scoreMat.find()) addLabelView("豆瓣" + scoreMat.group(1) + "分");
                        
                    // Used as the default when neither the fragments nor the page title gave a
                    // category.
                    if (TextUtils.isEmpty(category)) category = "剧集";

                    if (flag)
                    {
                        searchManager.updateYear(year);
                        
                        if (!offlineMode) fallbackToSniff();
                    }
                }

                // This sits outside the sub-meta match, so it runs even when that block is
                // missing. Category may then be empty, and the tv endpoint is used.
                String creditsUrl = "https://m.douban.com/rexxar/api/v2/" + (Objects.equals(category, "电影") ? "movie" : "tv") + "/" + subjectId + "/credits";

                // After a successful page fetch, cached credits are preferred. Otherwise the
                // network is tried first, with the cache as fallback.
                sourceLoader.fetch(2, appendRequestHeaders(creditsUrl), info.isSuccess() ? WebCodeGetter.CachePolicy.LocalReturn_NetSaveWhenFirst : WebCodeGetter.CachePolicy.NetReturn_LocalSave_FailLocalReturn);


                Pattern descPat = Pattern.compile("简介</h2>([\\w\\W]*?)</p>");
                    
                Matcher descMat = descPat.matcher(html);
                
                if (descMat.find())
                {
                    // All whitespace is stripped, so the intro loses line breaks and spaces
                    // between words.
                    titleText.setText(formatIntro("简介：" + PlayerActivity.stripHtmlTags(descMat.group(1)).replaceAll("\\s", "").
                            replaceAll("\\n", "")));

                    introView.setVisibility(View.VISIBLE);
                }

                Pattern recPattern = Pattern.compile("<h2>喜欢这部电影的人也喜欢</h2>([\\w\\W]*?)</h2>");

                Matcher recMatcher = recPattern.matcher(html);

                // Each element holds one recommendation item's markup, split on closing li tags.
                if (recMatcher.find()) showRecommendations(recMatcher.group(1).split("</li>"));

                String absRegex = "<p class=\"abstract abs-clamp clamp-\\d*\">(.*?)</p>";

                Pattern absPattern = Pattern.compile(absRegex);

                Matcher absMatcher = absPattern.matcher(html);

                while (absMatcher.find())
                {
                    String str=absMatcher.group(1);

                    if(str==null)continue;

                    appendAbstract(str);
                }

                if(isChecked) refreshCommentViews();

                // source id -> source display name
                Map<String, String> sourceMap = new HashMap<>();

                String pattern3Str = "data-cn=\"(.*?)\" data-source=\"(\\d*?)\"";
                    
                Pattern infoPattern1 = Pattern.compile(pattern3Str);
                    
                Matcher infoMatcher1 = infoPattern1.matcher(html);

                while (infoMatcher1.find()) sourceMap.put(infoMatcher1.group(2), infoMatcher1.group(1));

                JSONObject json = new JSONObject();

                // the page script assigns each source's episode list as a JS array literal
                String infoRegex = "var sources = \\{\\};([\\w\\W]*\\]);\\n\\s*\\$\\(";

                // The group is greedy, so it runs to the last "];" followed by a newline and "$(",
                // taking every source assignment in between as one block.
                Pattern infoPattern2 = Pattern.compile(infoRegex);

                Matcher infoMatcher2 = infoPattern2.matcher(html);

                if (infoMatcher2.find())
                {
                    json = new JSONObject();

                    String s1 = infoMatcher2.group(1);

                    // Each piece looks like "source[id] = [...]". The key is the text between the
                    // first brackets and the value is everything after the first "=".
                    for (String sub : SearchManager.split(s1, ";\\n\\s*source"))
                    {
                        try
                        {
                            String key = sub.substring(sub.indexOf("[") + 1, sub.indexOf("]"));

                            String value = sub.substring(sub.indexOf("=") + 1);

                            // Only the play_link and ep property names are quoted before parsing;
                            // any other unquoted names are left as they are.
                            value = value.replaceAll("play_link:", "\"play_link\":").
                                    replaceAll("ep:", "\"ep\":");

                            JSONArray sourceJson = new JSONArray(value);

                            // An id with no data-cn entry gives a null name, so the put fails and
                            // the catch below drops only that source.
                            json.put(sourceMap.get(key), sourceJson);

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Assigned even when no source block matched, so detailJson then becomes an empty
                // object instead of keeping the previous data.
                detailJson = json;

                // Must come after the detailJson assignment, because the pending reload runs with
                // whatever detailJson holds.
                if (offlineMode) reloadIfPending();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            Pattern pattern = Pattern.compile("window\\.__INITIAL_STATE__=(.*?\\});\\(function");

            Matcher matcher = pattern.matcher(html);

            // With no match, detailJson and all views stay unchanged.
            if (!matcher.find()) return;

            try
            {
                JSONObject json = new JSONObject(matcher.group(1)).
                        getJSONObject("detail").getJSONObject("itemData");

                if (json.has("dockey")) dockey = json.getString("dockey");

                if (json.has("introduction"))
                {
                    titleText.setText(formatIntro("简介：" + json.getString("introduction")));

                    introView.setVisibility(View.VISIBLE);

                    isChecked=false;
                }

                infoContainer.removeAllViews();

                if (TextUtils.isEmpty(year))
                {
                    // getString throws when itemData has no year. The catch below then skips every
                    // label, the roles and the detailJson assignment.
                    year = json.getString("year");

                    searchManager.updateYear(year);
                    
                    if (!offlineMode) fallbackToSniff();
                }

                if (json.has("score")) addLabelView("评分：" + cleanField(json.getString("score")));

                if (json.has("year")) addLabelView("年份：" + cleanField(json.getString("year")));

                if (json.has("zone")) addLabelView("标签：" + cleanField(json.getString("zone")));

                if (json.has("style")) addLabelView("类型：" + cleanField(json.getString("style")));

                if (json.has("starring")) addLabelView("演员：" + cleanField(json.getString("starring")));

                if (json.has("director")) addLabelView("导演：" + cleanField(json.getString("director")));

                if (json.has("tv_station")) addLabelView("电视台：" + cleanField(json.getString("tv_station")));

                if (json.has("update_wordstr")) addLabelView("更新：" + cleanField(json.getString("update_wordstr")));

                if (json.has("duration")) addLabelView("时间：" + cleanField(json.getString("duration")) + "分钟");

                if (json.has("role_info"))
                {
                    roleLayout.setVisibility(View.VISIBLE);

                    roleLayout.removeAllViews();

                    JSONArray roleInfo = json.getJSONArray("role_info");

                    for (int i = 0; i < roleInfo.length(); i++)
                    {
                        JSONObject item = roleInfo.getJSONObject(i);

                        String image = item.getString("image");
                        String star = item.getString("star");

                        String role;

                        // Directors get the director label. Other entries use their role, or the
                        // lead-actor label when the role is empty.
                        if (item.getString("cate").equals("director"))
                            role = "导演";
                        else
                            role = item.getString("role").isEmpty() ? "主演" : item.getString("role");

                        roleLayout.addView(createRoleView(image, star, role));
                    }
                }

                if (json.has("hobby_item")) showRecommendList(json.getJSONArray("hobby_item"));

                detailJson = json;

                // Runs only after detailJson is replaced, as in the other branch.
                if (offlineMode) reloadIfPending();
            }
            catch (JSONException ignored)
            {
            }
        }
    }
}
