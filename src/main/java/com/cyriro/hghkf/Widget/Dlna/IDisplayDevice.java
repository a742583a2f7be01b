/*
 * Contract for a DLNA cast target: set the episode list with a selected index, choose the Cling
 * device, cast, and monitor.
 */
package com.cyriro.hghkf.Widget.Dlna;

import java.util.List;

import org.fourthline.cling.model.meta.Device;

public interface IDisplayDevice {
    void setEpisodeList(List<String> episodeNames, List<String> episodeUrls, int index);

    void castVideo(CastVideo castVideo);

    void startMonitoring();

    void setCastDevice(Device<?, ?, ?> device);
}
