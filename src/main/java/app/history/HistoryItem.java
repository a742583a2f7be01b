/*
 * Holds one history row in public fields named after the history table's columns. HistoryDao fills
 * them through the setters when reading rows and reads them through the getters when binding
 * insert and update values. The string fields stay null until set.
 */
package app.history;

public class HistoryItem {

    public String src;
    public String item;
    public String href;
    public String playUrl;
    public String name;
    public String year;
    public String source;
    public String header;
    public String type;
    /**
     * Primitive, so an item never holds a null id; insert writes 0 if setId was never called.
     */
    public int id;

    public String getHeader() {
        return header;
    }

    public String getName() {
        return name;
    }

    public String getHref() {
        return href;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getSource() {
        return source;
    }

    public String getYear() {
        return year;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSrc() {
        return src;
    }

    public String getItem() {
        return item;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }
}
