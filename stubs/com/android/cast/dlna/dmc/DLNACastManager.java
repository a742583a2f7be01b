// Stand-in for the DLNA cast library's manager (a device-control stack; not served): there is no
// renderer to find, so a search finds none and no listener is ever told of a device. A video cast to
// a device is kept (castDevice, castUrl, castTitle: the last one sent), and nothing plays it.
package com.android.cast.dlna.dmc;

import android.content.Context;

import org.fourthline.cling.model.meta.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DLNACastManager {
    private static final DLNACastManager INSTANCE = new DLNACastManager();
    private final List<OnDeviceRegistryListener> listeners = new CopyOnWriteArrayList<>();

    public static DLNACastManager getInstance() {
        return INSTANCE;
    }

    public void bindCastService(Context context) {
    }

    public void unbindCastService(Context context) {
    }

    public void registerDeviceListener(OnDeviceRegistryListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(OnDeviceRegistryListener listener) {
        listeners.remove(listener);
    }

    /** Looks for renderers of the given type for up to maxSeconds: none answers here. */
    public void search(Object type, int maxSeconds) {
    }

    public Device<?, ?, ?> castDevice;
    public String castUrl, castTitle;

    /** Sends a video (its address and title) to the device to play. */
    public void cast(Device<?, ?, ?> device, String url, String title) {
        castDevice = device;
        castUrl = url;
        castTitle = title;
    }

    public void stop() {
    }
}
