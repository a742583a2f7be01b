/*
 * Receives one callback per found item and one on finish.
 */
package ZalteVik;

import video.match.VideoTask;

public interface SearchListener {
    void onFinish();
    
    void onItem(VideoTask item);
}
