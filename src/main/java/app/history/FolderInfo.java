/*
 * Plain holder of nine text fields and an int count, each with a getter and a setter; the fields
 * are also public, so code can read or change them without the accessors.
 */
package app.history;

public class FolderInfo {
    /**
     * Each String field is null until it is set.
     */
    public String title;
    public String subtitle;
    public String alias;
    public String tag;
    public String summary;
    public String label;
    public String name;
    public String info;
    /**
     * Defaults to 0 until setCount is called; unlike the String fields it can't be null.
     */
    public int count;
    public String content;

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getTag() {
        return tag;
    }

    public String getAlias() {
        return alias;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public String getContent() {
        return content;
    }

}
