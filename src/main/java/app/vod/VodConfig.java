/*
 * Holds one video site's settings: the SourceConfig fields passed up to the superclass, plus the
 * JSON keys used to read each entry of a list response and the regexes used to cut its play-URL
 * strings apart. VodListTask reads the list and item keys, and VodPlaySourceTask reads the split
 * regexes and sourceFromKey. Every value is final and is set once in the constructor.
 */
package app.vod;

import ZalteVik.SourceConfig;

public class VodConfig extends SourceConfig {

    public final String splitItemRegex;
    public final String splitSourceRegex;
    public final String splitNameUrlRegex;
    /**
     * Source names joined by "@". VodListTask treats the lone word anySource as no filter, and
     * VodPlaySourceTask also gives allSource a special meaning.
     */
    public final String sourceFromKey;
    public final String listKey;
    public final String typeIdKey;
    public final String typeNameKey;
    public final String vodIdKey;
    public final String urlsKey;
    public final String sourceKey;
    public final String picKey;
    public final String vodNameKey;
    public final String yearKey;

    /**
     * Pairs of a setting name and its default value. The right side is a JSON key for the list
     * fields, or a regex for the three split settings, since those values go to String.split,
     * where "$" must be escaped; "\\$\\$\\$" therefore matches the literal separator "$$$".
     */
    public final static String[][] defaultKeys = new String[][]{{"jsonArray", "list"}, {"vodTypeId", "type_id"},
            {"vodTypeName", "type_name"}, {"vodYear", "vod_year"}, {"vodName", "vod_name"}, {"vodPicture", "vod_pic"},
            {"vodState", "vod_remarks"}, {"vodSource", "vod_play_from"}, {"vodUrls", "vod_play_url"},
            {"splitSourceRegex", "\\$\\$\\$"}, {"splitItemRegex", "#"}, {"splitNameAndUrlRegex", "\\$"}};

    /**
     * Ten of the arguments (vodId, author, sourceId, detailUrl and the last six) go to
     * SourceConfig unchanged, and the rest are stored here. All are positional strings in an order
     * unlike the field order, so adding or moving one means updating every call at the same
     * position.
     */
    public VodConfig(
            String vodId,
            String author,
            String sourceId,
            String detailUrl,
            String listKey,
            String typeIdKey,
            String typeNameKey,
            String vodNameKey,
            String vodIdKey,
            String picKey,
            String sourceKey,
            String urlsKey,
            String yearKey,
            String splitSourceRegex,
            String sourceFromKey,
            String splitItemRegex,
            String splitNameUrlRegex,
            String categoryItems,
            String placeTwo,
            String placeThree,
            String localSaveKey,
            String coverUrl,
            String filterValue){
        super(vodId,author,sourceId, detailUrl,categoryItems,placeTwo,placeThree,localSaveKey,coverUrl,filterValue);
        this.listKey=listKey;
        this.typeIdKey=typeIdKey;
        this.typeNameKey=typeNameKey;
        this.vodNameKey=vodNameKey;
        this.vodIdKey=vodIdKey;
        this.picKey=picKey;
        this.sourceKey=sourceKey;
        this.urlsKey=urlsKey;
        this.yearKey=yearKey;
        this.splitSourceRegex=splitSourceRegex;
        this.sourceFromKey=sourceFromKey;
        this.splitItemRegex=splitItemRegex;
        this.splitNameUrlRegex=splitNameUrlRegex;
    }

    public String getListKey() {
        return listKey;
    }
    public String getSourceFromKey() {
        return sourceFromKey;
    }
    public String getSplitNameUrlRegex() {
        return splitNameUrlRegex;
    }
    public String getSplitSourceRegex() {
        return splitSourceRegex;
    }
    public String getSplitItemRegex() {
        return splitItemRegex;
    }
    public String getTypeIdKey() {
        return typeIdKey;
    }
    public String getVodIdKey() {
        return vodIdKey;
    }
    public String getPicKey() {
        return picKey;
    }
    public String getTypeNameKey() {
        return typeNameKey;
    }
    public String getSourceKey() {
        return sourceKey;
    }
    public String getUrlsKey() {
        return urlsKey;
    }
    public String getVodNameKey() {
        return vodNameKey;
    }

    public String getYearKey() {
        return yearKey;
    }

}
