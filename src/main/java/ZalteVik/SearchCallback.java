package ZalteVik;

import video.match.SearchItem;

public interface SearchCallback {
    /**
     * Receives search errors, parsed filter groups and found items.
     */
    void onError(SearchItem item, Exception e);

    void onParsed(FilterGroup group);

    void onSuccess2(SearchItem item);
}
