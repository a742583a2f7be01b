/*
 * Carries one video entry found by a list search: the VideoTask fields plus four values that
 * VodPlaySourceTask needs later. These are the packed play-URL string, the packed source names it
 * splits as vodId, the source tag it uses as a fetch and cache key, and the flag that allows that
 * fetch.
 */
package app.vod;

import video.match.VideoTask;

public class VodItem extends VideoTask {

    public final String sourceTag;
    public final String playUrls;
    public final String vodId;
    public final boolean localSave;
    public VodItem(String detailUrl,
                   String type_name,
                   String cover_url,
                   String vod_name,
                   String id,
                   String author,
                   String pic_url,
                   String urls,
                   String message,
                   String sourceTag,
                   String vodId,
                   String playUrls,
                   boolean localSave){
        super(detailUrl,type_name,cover_url,vod_name,id,author,pic_url,urls,message);
        this.sourceTag=sourceTag;
        this.playUrls=playUrls;
        this.vodId=vodId;
        this.localSave=localSave;
    }

    public boolean isLocalSave() {
        return localSave;
    }

    public String getPlayUrls() {
        return playUrls;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public String getVodId() {
        return vodId;
    }
}
