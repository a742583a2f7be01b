package ZalteVik;

import video.match.VideoTask;

public interface SearchCallback {
    /**
     * Receives search errors, parsed filter groups and found items.
     */
    void onError(VideoTask item, Exception e);

    void onParsed(FilterGroup group);

    void onSuccess2(VideoTask item);
}
