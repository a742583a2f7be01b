package ZalteVik;

import video.match.SearchItem;

/**
 * Told of each found item and when the search ends.
 */
public interface SearchListener {
    void onFinish();
    
    void onItem(SearchItem item);
}
