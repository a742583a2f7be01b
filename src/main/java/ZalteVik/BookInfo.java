/*
 * Holds one book's data as gathered from a site. Four final fields (site name, site URL, source id
 * and search URL) are fixed by the constructor, and the remaining public fields are filled in
 * afterwards, either directly or through setters. Wait times live in one string of "name[digits]"
 * entries joined by "@", and getWaitSeconds reads a single entry through the static parser. The
 * class is abstract and Cloneable, so subclasses inherit a field-by-field copy from clone().
 */
package ZalteVik;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BookInfo implements Cloneable {
    public final String sourceId;
    public final String siteName;
    public final String siteUrl;
    public final String searchUrl;
    public String bookName;
    public String author;
    public long updateTime;
    public String chapterName;
    public String chapterUrl;
    public String category;
    public String intro;
    public String status;
    public String summary;
    public String lastChapter;
    public String detailUrl;
    public String coverUrl;
    public String searchCache;
    public String itemCache;
    /**
     * Starts at the largest int and keeps that value until setPageLimit changes it.
     */
    public int pageLimit = Integer.MAX_VALUE;
    /**
     * Each default entry holds 0000, which parses to 0, so every listed wait is zero until
     * setWaitConfig replaces the whole string; the replacement is stored without any checking.
     */
    public String waitConfig = "loginWait[0000]@searchWait[0000]@itemWait[0000]@realWait[0000]@sniffWait[0000]";

    public BookInfo(String siteName, String siteUrl, String sourceId, String searchUrl) {
        this.siteName = siteName;
        this.siteUrl = siteUrl;
        this.sourceId = sourceId;
        this.searchUrl = searchUrl;
    }

    // Reads the number written as "key[digits]" in the wait config; 0 if absent or unparsable.
    public static int parseWaitSeconds(String waitConfig, String key) {
        if (TextUtils.isEmpty(waitConfig)) return 0;
        // The key goes into the pattern unchanged and can match anywhere in the string, and find()
        // takes the first hit. For example, key "itemWait" on "...@itemWait[15]@..." captures "15"
        // and returns 15.
        Matcher matcher = Pattern.compile(key + "\\[(\\d*)\\]").matcher(waitConfig);
        if (matcher.find()) {
            try {
                // The captured digits may be empty, as in "itemWait[]", or too large for an int;
                // parseInt then throws, and the catch returns 0.
                return Integer.parseInt(matcher.group(1));
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Text "1700" stores 1700, while empty, null or non-numeric text ends in the catch and stores
     * 0, so such input always leaves 0.
     */
    public void setUpdateTime(String updateTime) {
        if (TextUtils.isEmpty(updateTime)) this.updateTime = 0;
        try {
            this.updateTime = Long.parseLong(updateTime);
        } catch (Exception e) {
            this.updateTime = 0;
        }
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public int getWaitSeconds(String key) {
        return parseWaitSeconds(waitConfig, key);
    }

    public void setWaitConfig(String waitConfig) {
        this.waitConfig = waitConfig;
    }
    
    public String getSearchUrl() {
        return searchUrl;
    }
    
    public void setSearchCache(String searchCache) {
        this.searchCache = searchCache;
    }

    public String getSearchCache() {
        return searchCache;
    }

    public void setItemCache(String itemCache) {
        this.itemCache = itemCache;
    }

    /**
     * Returns itemCache, the value given to setItemCache; the class has no separate field for a
     * cache mode.
     */
    public String getCacheMode() {
        return itemCache;
    }

    public String getSiteName() {
        return siteName;
    }

    @Override
    public BookInfo clone() {
        try {
            return (BookInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
