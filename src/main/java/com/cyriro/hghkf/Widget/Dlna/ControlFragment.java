/*
 * DlnaActivity drives this fragment through IDisplayDevice. setCastDevice stores the target and
 * shows its name, castVideo sends a url to that stored device, and setEpisodeList with
 * startMonitoring switch the title to the current episode's name. onCreateView must have run
 * first, since each of these calls writes to the views it binds.
 */
package com.cyriro.hghkf.Widget.Dlna;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.cast.dlna.dmc.DLNACastManager;
import com.wbtrans.usapp.omni.R;

import org.fourthline.cling.model.meta.Device;

import java.util.List;

/** The cast controls of DlnaActivity: what is playing on which device, and the next episode. */
public class ControlFragment extends Fragment implements IDisplayDevice {
    private TextView title, next;
    private Device<?, ?, ?> device;
    private List<String> episodeNames;
    private int index = -1;
    /**
     * Once set, every later setEpisodeList reapplies the episode title through startMonitoring.
     */
    private boolean monitoring;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, container, false);
        title = view.findViewById(R.id.control_title);
        next = view.findViewById(R.id.control_next);
        next.setOnClickListener(v -> ((DlnaActivity) requireActivity()).playNextEpisode());
        return view;
    }

    @Override
    public void setEpisodeList(List<String> episodeNames, List<String> episodeUrls, int index) {
        this.episodeNames = episodeNames;
        this.index = index;
        // With three names, index 1 shows the button (2 < 3), while index 2, the last episode,
        // hides it.
        next.setVisibility(index + 1 < episodeNames.size() ? View.VISIBLE : View.GONE);
        if (monitoring) startMonitoring();
    }

    @Override
    public void castVideo(CastVideo castVideo) {
        title.setText(castVideo.name);
        // Casts to the device from the latest setCastDevice call.
        DLNACastManager.getInstance().cast(device, castVideo.url, castVideo.name);
    }

    @Override
    public void startMonitoring() {
        monitoring = true;
        // An index outside the list leaves the title as it was.
        if (episodeNames != null && index >= 0 && index < episodeNames.size()) title.setText(episodeNames.get(index));
    }

    @Override
    public void setCastDevice(Device<?, ?, ?> device) {
        this.device = device;
        title.setText(device.getDetails() != null ? device.getDetails().getFriendlyName() : "");
    }
}
