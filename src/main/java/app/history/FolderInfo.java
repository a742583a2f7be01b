package app.history;

/**
 * Accessor names do not match the fields they use: the subtitle accessors use summary, the summary
 * accessors use tag, the info accessors use subtitle, and the tag accessors use info. Each getter
 * and setter pair still round-trips. For example, setTag("x") then getTag() gives "x", but the
 * field tag is unchanged, so read values through the accessors.
 */
public class FolderInfo {
    public String title;
    public String summary;
    public String alias;
    public String info;
    public String tag;
    public String label;
    public String name;
    public String subtitle;
    public int count;
    public String content;

    public String getName() {
        return name;
    }

    public String getSummary() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return subtitle;
    }

    public String getTag() {
        return info;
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
        this.summary = subtitle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSummary(String summary) {
        this.tag = summary;
    }

    public void setInfo(String info) {
        this.subtitle = info;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(String tag) {
        this.info = tag;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSubtitle() {
        return summary;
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
