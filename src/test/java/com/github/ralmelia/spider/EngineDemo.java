/*
 * A spider that returns fixed JSON. A search lists the key itself as the first title, followed by
 * one fixed title. A detail gives the first id one source, "线路A", with two episodes. A play
 * request builds a URL from the host passed in as the init ext, plus flag and id. init must run
 * before playerContent; otherwise the URL starts with "null".
 */
package com.github.ralmelia.spider;

import com.github.ralmelia.crawler.Spider;

import android.content.Context;

import java.util.List;

/** A plug-in spider for the engine test: AppBootstrapTest's jar source names it csp_EngineDemo. */
public class EngineDemo extends Spider {
    private String host;

    @Override
    public void init(Context context, String extend) {
        host = extend;
    }

    @Override
    public String searchContent(String key, boolean quick, String pg) {
        return "{\"list\":[{\"vod_id\":\"v1\",\"vod_name\":\"" + key + "\",\"vod_year\":\"2019\"},{\"vod_id\":\"v2\",\"vod_name\":\"赘婿\"}]}";
    }

    @Override
    public String detailContent(List<String> ids) {
        // Episodes are joined by "#", each written as name, "$", then play id.
        return "{\"list\":[{\"vod_id\":\"" + ids.get(0) + "\",\"vod_play_from\":\"线路A\",\"vod_play_url\":\"第1集$p1#第2集$p2\"}]}";
    }

    @Override
    public String playerContent(String flag, String id, List<String> vipFlags) {
        // Worked case: host H, flag "线路A" and id "p1" give "H/jar/线路A/p1.m3u8", with parse 0.
        return "{\"parse\":0,\"url\":\"" + host + "/jar/" + flag + "/" + id + ".m3u8\"}";
    }
}
