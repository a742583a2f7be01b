/*
 * Receives the outcome of an episode lookup for one adapter position. A failed or empty lookup
 * shows a short toast on the adapter container's context. A parsed result is stored on that
 * position's state and the row is redrawn.
 */
package app.folder;

import ZalteVik.FilterGroup;
import ZalteVik.SearchCallback;

import video.match.VideoTask;

import android.widget.Toast;

public class EpisodeLoadCallback implements SearchCallback {

    /**
     * Fixed at construction, so the result is applied to this row index whatever the row holds
     * when the callback fires.
     */
    public final int position;
    public final EpisodeListAdapter adapter;

    public EpisodeLoadCallback(EpisodeListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onError(VideoTask request, Exception error) {
        Toast.makeText(adapter.container.getContext(), "选集获取失败！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmpty(VideoTask request) {
        Toast.makeText(adapter.container.getContext(), "选集为空！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onParsed(FilterGroup source) {
        // Attach the parsed episodes to the item at this position and refresh its row
        EpisodeListAdapter.SourceState episodeItem = adapter.mStates.get(position);
        // With no state registered for the position, the result is dropped and no row is
        // refreshed.
        if(episodeItem == null) {
            return;
        }

        episodeItem.source = source;
        adapter.notifyItemChanged(position);
    }
}
