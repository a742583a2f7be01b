/*
 * A VideoTask result that also carries the address of the page it came from, stored as template,
 * and its own link as pageUrl, along with a display source name used by the overridden getter and
 * setter.
 */
package app.source;

import video.match.VideoTask;

public class PageItem extends VideoTask {

    public final String pageUrl;
    public String template;
    public String sourceName;


    @Override
    public String getShowSourceName() {
        // Returns null until setShowSourceName has been called.
        return sourceName;
    }

    public PageItem(String viewUrl, String coverUrl, String title, String author, String category, String originUrl, String chapterTag, String chapterUrl, String statusLabel, String template, String pageUrl) {
        // The first nine arguments go to VideoTask unchanged and in the same order.
        super(viewUrl, coverUrl, title, author, category, originUrl, chapterTag, chapterUrl, statusLabel);
        this.template = template;
        this.pageUrl = pageUrl;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    @Override
    public void setShowSourceName(String showSourceName) {
        this.sourceName = showSourceName;
    }
}
