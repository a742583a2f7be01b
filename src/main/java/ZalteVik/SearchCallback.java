package ZalteVik;

import video.match.VideoTask;

public interface SearchCallback {
    /**
     * Receives search errors, parsed filter groups and the item whose search found nothing.
     */
    void onError(VideoTask item, Exception e);

    void onParsed(FilterGroup group);

    void onEmpty(VideoTask item);
}
