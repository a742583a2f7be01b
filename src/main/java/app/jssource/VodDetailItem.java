/*
 * Extends the generic video task with the source-side video id that the detail task passes to the
 * script and uses in its cache key.
 */
package app.jssource;

import video.match.VideoTask;

public class VodDetailItem extends VideoTask {
    /**
     * Kept separate from the inherited fields; it is not passed to the superclass constructor.
     */
    public final String vodId;

    public VodDetailItem(String title, String bookUrl, String coverUrl, String desc,
                         String detailUrl, String sourceName, String https,
                         String update, String readUrl, String vodId) {
        super(title, bookUrl, coverUrl, desc, detailUrl, sourceName, https, update, readUrl);
        this.vodId = vodId;
    }

    public String getVodId() {
        return vodId;
    }
}
