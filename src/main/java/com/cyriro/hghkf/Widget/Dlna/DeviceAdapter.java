/*
 * Keeps the renderers reported by the DLNA registry in discovery order and shows each one as a
 * padded TextView. The device passed to setCastDevice is prefixed with a tick. Each registry
 * callback posts its change to the main looper, so the list is only read and changed there, and
 * every change redraws all rows.
 */
package com.cyriro.hghkf.Widget.Dlna;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.cast.dlna.dmc.OnDeviceRegistryListener;

import org.fourthline.cling.model.meta.Device;

import java.util.ArrayList;
import java.util.List;

/** The renderers found on the network, one row each; a tap picks the row's device. */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.Holder> implements OnDeviceRegistryListener {

    public interface OnItemSelectedListener {
        void onItemSelected(Device<?, ?, ?> device, boolean castDevice);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    private final Context context;
    private final OnItemSelectedListener listener;
    /**
     * Holds each device at most once, because onDeviceAdded checks contains before adding.
     */
    private final List<Device<?, ?, ?>> devices = new ArrayList<>();
    /**
     * Compared by reference in onBindViewHolder, so only this exact object gets the tick.
     */
    private Device<?, ?, ?> castDevice;

    public DeviceAdapter(Context context, OnItemSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Marks the device being cast to. */
    public void setCastDevice(Device<?, ?, ?> device) {
        castDevice = device;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // 12 dp of padding on each side; at density 2.0 that is 24 px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Device<?, ?, ?> device = devices.get(position);
        String name = device.getDetails() != null ? device.getDetails().getFriendlyName() : null;
        ((TextView) holder.itemView).setText((device == castDevice ? "✓ " : "") + (name != null ? name : "未知设备"));
        // Every tap reports true as the second argument, whichever row it is.
        holder.itemView.setOnClickListener(v -> listener.onItemSelected(device, true));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    // The registry reports from its own thread; the list changes on the main thread.
    @Override
    public void onDeviceAdded(Device<?, ?, ?> device) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            // A repeated report of a device already listed changes nothing.
            if (!devices.contains(device)) {
                devices.add(device);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceRemoved(Device<?, ?, ?> device) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            // Redraws only when the device was actually in the list.
            if (devices.remove(device)) notifyDataSetChanged();
        });
    }

    @Override
    public void onDeviceUpdated(Device<?, ?, ?> device) {
        // The list itself is unchanged; rebinding makes the rows read each device's details again.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(this::notifyDataSetChanged);
    }
}
