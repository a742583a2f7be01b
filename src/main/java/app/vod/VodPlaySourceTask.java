/*
 * Expands one VodItem's packed play URLs into an ordered map from episode label to URL. The item's
 * vodId and playUrls are both split by the site's splitSourceRegex, so position n in one names the
 * source at position n in the other. sourceFromKey chooses which sources survive, and each
 * survivor is split into episodes and then into name/URL pairs. eventStart and getCodeFailure
 * later use the item's source tag as the key for a network fetch and for cache deletion.
 */
package app.vod;

import ZalteVik.FilterGroup;
import ZalteVik.SearchCallback;
import app.searcher.AppBootstrap;
import ZalteVik.WebCodeThread;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds the episode map for one VodItem. All the work runs in the constructor, which reports
 * success or failure to the AppBootstrap.
 */
public class VodPlaySourceTask extends WebCodeThread {

    public final Context context;
    public final VodConfig config;
    public final VodItem item;
    public final AppBootstrap callback;

    public VodPlaySourceTask(AppBootstrap callback, VodItem item,SearchCallback listener) {
        super(callback.getAppContext());
        this.item = item;
        this.context=callback.getAppContext();
        this.callback = callback;
        this.config = (VodConfig) callback.findSite(item.getShowSourceName());
        // An unknown site posts an empty result and leaves config null.
        if(this.config ==null) {
            callback.postEmpty(listener,item);
            return;
        }
        String[] setStr=AppBootstrap.splitIfContains(item.getVodId(),config.getSplitSourceRegex());
        String[] choiceFilter = AppBootstrap.splitIfContains(config.getSourceFromKey(),"@");
        String[] urlsArray = AppBootstrap.splitIfContains(item.getPlayUrls(),config.getSplitSourceRegex());
        List<String> filterUrls=new LinkedList<>();
        List<String>wildcards=new LinkedList<>();
        // allSource keeps every source and anySource keeps only the first. Any other value keeps,
        // in filter order, each source whose name equals a filter entry exactly and that has a URL
        // part at the same position.
        if(choiceFilter[0].equals("allSource")) {
            filterUrls.addAll(Arrays.asList(urlsArray));
            wildcards.addAll(Arrays.asList(setStr));
        }
        else{
            if(choiceFilter[0].equals("anySource")) {
                filterUrls.add(urlsArray[0]);
                if(setStr.length>0) wildcards.add(setStr[0]);
            }
            else for (String temp : choiceFilter) {
                for(int jx=0;jx<setStr.length;jx++) {
                    String str=setStr[jx];
                    if(str.equals(temp)&&jx<urlsArray.length) {
                        filterUrls.add(urlsArray[jx]);
                        wildcards.add(str);
                    }
                }
            }
        }
        LinkedHashMap<String, String> stringStringMap = new LinkedHashMap<>();
        //从视频地址中解析出特定格式的结构才有效，选集分割符在目标源中的正则表达式
        String splitItem = config.getSplitItemRegex();
        //从单条视频地址中解析出 名称和URL的分隔符
        String splitColon = config.getSplitNameUrlRegex();
        // Starts at -1 so the first source gets index 0. The index pairs a URL group with its name
        // in wildcards, which may be shorter than filterUrls, in which case the name stays empty.
        int sourceSizeCount=-1;
        for (String s : filterUrls) {
            sourceSizeCount++;
            String sourceName="";
            if(sourceSizeCount<wildcards.size())
                sourceName=wildcards.get(sourceSizeCount);
            String[] itemUrls = s.split(splitItem);
            for (String itemUrl1 : itemUrls) {
                String[] title_url = itemUrl1.split(splitColon);
                String title;
                String url;
                //title表示选集的号，url表示的是视频地址
                if(title_url.length==1) {
                    title=String.valueOf(stringStringMap.size()+1);
                    url=title_url[0];
                } else {
                    title=title_url[0];
                    url=title_url[1];
                }
                // Source prefixes are added only when more than one source survived. If two
                // episodes produce the same key, the later URL replaces the earlier one, which
                // keeps its first position. Example: sources a and b, each with "ep1$u1", give
                // keys prefixed 源[a]- and 源[b]-.
                if(filterUrls.size()>1) {
                    //有多个视频播放源
                    if(sourceName!=null&&!sourceName.isEmpty())
                        stringStringMap.put("源[" + sourceName + "]-" + AppBootstrap.optimizeItemName(title), url);
                    else stringStringMap.put("源" + sourceSizeCount + "-" + AppBootstrap.optimizeItemName(title), url);
                }
                else
                    stringStringMap.put(AppBootstrap.optimizeItemName(title), url);
            }
        }
        if(stringStringMap.isEmpty()){
            callback.postEmpty(listener,item);
        }
        else{
            callback.postParsed(listener,new FilterGroup(
                    item.getSourceTag(),
                    config.getSiteName(),
                    item.getShowSourceName(),
                    stringStringMap,
                    config.getSearchUrl()));
        }
    }

    @Override
    public void eventStart(WebCodeGetter webGetter) {
        // The fetch runs only for items flagged localSave whose tag is not cleared for cache use
        // under the site's cache mode.
        if(item.isLocalSave()&&!callback.webCodeUseCacheAllowed(item.getSourceTag(),config.getCacheMode())) {
            webGetter.getWebCodeFromUrlWithPolicy(item.getSourceTag(), WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalNotReturn);
        }
    }
    @Override
    public void getCodeFailure(ErrorInfo error) {
        WebCodeGetter.deleteCache(context,item.getSourceTag());
    }
    @Override
    public void getCodeSuccess(ResultInfo response) {

    }
}
