/*
 * Drives AppDlnaActivity under Robolectric to check the cast session kept in DlnaActivity's
 * companion. The first test launches with task extras, which starts a session. It then checks that
 * refreshing with Wi-Fi off shows a toast and an empty device list, and that the stop button ends
 * the session and finishes the screen. The second test starts a session and reopens the screen
 * without extras. It adds a device through the adapter, picks it, and checks both the episode grid
 * grouped by source and the cast of the URL for a chosen episode. The session outlives activities,
 * so it is cleared at the end.
 */
package com.cyriro.hghkf.Widget.Dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.AppDlnaActivity;

import com.android.cast.dlna.dmc.DLNACastManager;
import com.wbtrans.usapp.omni.R;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.types.UDN;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DlnaActivityTest {

    @Test
    public void castStartsASessionFindsNoRendererAndStopEndsIt() {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDlnaActivity.class)
                .putExtra("taskUrl", "http://127.0.0.1:9/1.m3u8").putExtra("taskName", "第1集")
                .putStringArrayListExtra("episodeNames", new ArrayList<>(Arrays.asList("第1集", "第2集")))
                .putStringArrayListExtra("episodeUrls", new ArrayList<>(Arrays.asList("u1", "u2")))
                .putExtra("currentEpisodeIndex", 0);
        DlnaActivity a = Robolectric.buildActivity(AppDlnaActivity.class, intent).setup().get();
        // The session flag lives on the companion, so it stays set independently of any one
        // activity instance.
        assertTrue(DlnaActivity.Companion.getSessionActive());
        a.findViewById(R.id.actionbar_refresh).performClick();
        assertEquals("请先连接WiFi再搜索投屏设备", ShadowToast.getTextOfLatestToast());
        // Idling the main looper runs posted UI updates before the device list and title are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.cast_device_list)).getAdapter().getItemCount());
        assertEquals("WIFI已关闭", ((TextView) a.findViewById(R.id.actionbar_device_name)).getText().toString());
        // With no device chosen, moving to the next episode only shows a toast.
        a.playNextEpisode();
        assertEquals("请先选择投屏设备", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_top_stop).performClick();
        assertFalse(DlnaActivity.Companion.getSessionActive());
        assertTrue(a.isFinishing());
    }

    @Test
    public void reopenedDuringASessionAPickedDeviceGetsTheEpisodeGridBySource() {
        // Each episode key names its source in brackets before "-n", and the grid groups episodes
        // by that source.
        Intent cast = new Intent(RuntimeEnvironment.getApplication(), AppDlnaActivity.class).putExtra("taskUrl", "http://127.0.0.1:9/2.m3u8")
                .putStringArrayListExtra("episodeKeys", new ArrayList<>(Arrays.asList("源[线路一]-1", "源[线路一]-2", "源[线路二]-1")))
                .putStringArrayListExtra("episodeNames", new ArrayList<>(Arrays.asList("第1集", "第2集", "第1集")))
                .putStringArrayListExtra("episodeUrls", new ArrayList<>(Arrays.asList("u1", "u2", "u3")))
                .putExtra("currentEpisodeIndex", 1);
        // This launch only starts the session; its activity is not kept.
        Robolectric.buildActivity(AppDlnaActivity.class, cast).setup();
        // Mine ▸ 投屏 opens the screen with no extras: it manages the running session.
        DlnaActivity a = Robolectric.buildActivity(AppDlnaActivity.class).setup().get();
        RecyclerView devices = a.findViewById(R.id.cast_device_list);
        ((DeviceAdapter) devices.getAdapter()).onDeviceAdded(new Device<>(new DeviceIdentity(new UDN("uuid:tv")), new DeviceDetails("TV")));
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out the list makes it create view holders; without this,
        // findViewHolderForAdapterPosition would have nothing to return.
        devices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        devices.layout(0, 0, 1080, 1920);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        GridLayout grid = a.findViewById(R.id.episode_grid);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // Source headers may be bare TextViews, while episode cells keep their text in
            // item_label; this loop reads either.
            TextView text = child instanceof TextView ? (TextView) child : child.findViewById(R.id.item_label);
            if (text != null) shown.add(text.getText().toString());
        }
        // Worked case: the three keys fall into two sources. Each header shows its episode count
        // in full-width brackets ("线路一（2）", "线路二（1）"), followed by that source's episode names in
        // order.
        assertEquals(Arrays.asList("线路一（2）", "第1集", "第2集", "线路二（1）", "第1集"), shown);
        // the controls show the episode that is playing, not the device
        assertEquals("第2集", ((TextView) a.findViewById(R.id.control_title)).getText().toString());
        // an episode picked there goes to that device
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.item_label).performClick();
        // The last cell is episode 1 of the second source, whose URL is "u3".
        assertEquals("u3", DLNACastManager.getInstance().castUrl);
        assertEquals("TV", DLNACastManager.getInstance().castDevice.getDetails().getFriendlyName());
        // Clearing the static session keeps it from carrying into other tests.
        DlnaActivity.Companion.clearSession();
    }
}
