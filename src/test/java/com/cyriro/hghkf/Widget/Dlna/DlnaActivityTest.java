package com.cyriro.hghkf.Widget.Dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.AppDlnaActivity;

import com.wbtrans.usapp.omni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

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
        assertTrue(DlnaActivity.Companion.getSessionActive());
        a.findViewById(R.id.actionbar_refresh).performClick();
        assertEquals("请先连接WiFi再搜索投屏设备", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.cast_device_list)).getAdapter().getItemCount());
        assertEquals("WIFI已关闭", ((TextView) a.findViewById(R.id.actionbar_device_name)).getText().toString());
        a.playNextEpisode();
        assertEquals("请先选择投屏设备", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_top_stop).performClick();
        assertFalse(DlnaActivity.Companion.getSessionActive());
        assertTrue(a.isFinishing());
    }
}
