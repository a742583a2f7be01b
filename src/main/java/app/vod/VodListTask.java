/*
 * Turns a site's raw list response into VodItem results. The constructor takes a ResultInfo whose
 * data must be a VodConfig. eventStart then unescapes and strips the source text, parses it as
 * JSON and walks the array found at the configured list key. It drops entries whose source tag
 * fails the sourceFromKey filter and dispatches the rest in one batch.
 */
package app.vod;

import app.ads.UnicodeUtils;

import ZalteVik.BookInfo;
import ZalteVik.SearchTask;
import app.searcher.AppBootstrap;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import video.match.VideoTask;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodListTask extends SearchTask {

    public final VodConfig config;
    public final AppBootstrap callback;
    public final ResultInfo site;
    /**
     * Default category names keyed by numeric type id, used only when an entry has a type id but
     * no type name.
     */
    public final static String[][] typeNames=new String[][]{{ "1", "电影"},{"2", "连续剧"},{"3", "综艺"},{"4", "动漫"},{"6",  "动作片"},{"7", "喜剧片"},
            {"8",  "爱情片"},{"9",  "科幻片"},{"10", "恐怖片"},{"11", "剧情片"},{"12", "战争片"},{"13", "国产剧"},{"14", "港台剧"},{"15", "日韩剧"},{"16", "欧美剧"}};

    /**
     * The result data is cast to BookInfo for the superclass and to VodConfig here, so it must be
     * a VodConfig or construction throws ClassCastException.
     */
    public VodListTask(ResultInfo result, AppBootstrap callback) {
        super(callback,(BookInfo) result.getData());
        this.site = result;
        this.callback = callback;
        this.config = (VodConfig) result.getData();
    }
    @Override
    public void getCodeSuccess(ResultInfo response) {

    }
    @Override
    public void getCodeFailure(ErrorInfo error) {

    }

    @Override
    public void eventStart(WebCodeGetter webGetter) {
        try {
            ArrayList<VideoTask> results = new ArrayList<>();
            String json= UnicodeUtils.unescapeUnicode(site.getSource());
            json=AppBootstrap.stripHtml(json);
            JSONObject js=new JSONObject(json);
            JSONArray vodlist=AppBootstrap.getJsonArrayByPath(js,config.getListKey());
            // A missing list path ends the task with a refresh instead of an empty dispatch.
            if(vodlist==null){
                callback.refresh();
                return;
            }
            for (int i = 0; i < vodlist.length(); i++) {
                JSONObject vod = vodlist.getJSONObject(i);
                String typeId = vod.has(config.getTypeIdKey()) ?  vod.getString(config.getTypeIdKey()): null;
                String typeName=vod.has(config.getTypeNameKey()) ?  vod.getString(config.getTypeNameKey()): null;
                if(TextUtils.isEmpty(typeName)&&!TextUtils.isEmpty(typeId)) typeName=AppBootstrap.mapValue(typeId,typeNames);
                String id = vod.optString(config.getVodIdKey(),"");
                String sourceTag = vod.optString(config.getSourceKey(),"");
                String year = vod.optString(config.getYearKey(),"");
                String name = vod.optString(config.getVodNameKey(),"");
                String picUrl = vod.optString(config.getPicKey(),"");
                String playUrls=vod.optString(config.getUrlsKey(),"");
                String f_all=config.getSourceFromKey();
                String[] f_split=AppBootstrap.splitIfContains(f_all,"@");
                // When sourceFromKey is the lone value anySource, every entry is kept. Otherwise
                // an entry is kept when its source tag contains any "@"-separated name as a
                // substring, so "abc@xyz" keeps tag "abc$$$def" and drops "def".
                if(f_split.length!=1||!f_split[0].equals("anySource")){
                    boolean item_add=false;
                    for(String f_item:f_split){
                        if(sourceTag.contains(f_item)){
                            item_add=true;
                            break;
                        }
                    }
                    if(!item_add)
                        continue;
                }
                results.add(new VodItem(
                        config.getDetailUrl(),
                        typeName,
                        config.getCoverUrl(),
                        name,
                        config.getSourceId(),
                        id,
                        picUrl,
                        playUrls,
                        config.getAuthor(),
                        site.getMessage(),
                        sourceTag,
                        year,
                        site.isSuccess()));
            }
            dispatchResults(results);
        } catch (JSONException e) {
            // Any JSONException, including one from a single malformed entry, abandons the whole
            // batch: nothing is dispatched and the callback is refreshed.
            e.printStackTrace();
            callback.refresh();
        }
    }
}
