/*
 * Exercises rows of the settings screen by their view ids, going through the same dialogs a user
 * would and then reading the shared preferences or the searcher that consume the values. enter()
 * is the common path: tap the row, fill the dialog's edit field, confirm, idle the main looper and
 * return the row's state text. The thread test links the screen to AppBootstrap, which picks up
 * the stored value when applySearchConfig runs, and the crash log test checks the send intent the
 * screen starts.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ZalteVik.SearchListener;
import crash.CrashHelper;
import app.activity.AppSettingActivity;
import app.prefs.XmlPreferences;
import app.searcher.AppBootstrap;
import video.match.VideoTask;

import com.wbtrans.usapp.omni.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Depth-first search for the first EditText under v, so enter() works whatever layout wraps
     * the dialog's field; null when there is none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Taps a number row, types the value and confirms; returns the row's shown state. */
    static String enter(SettingActivity a, int row, String value) {
        View item = a.findViewById(row);
        item.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(d.getWindow().getDecorView()).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the confirm button has run before the row text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) item.findViewById(R.id.item_setting_state)).getText().toString();
    }

    @Test
    public void searchThreadsSetOnTheScreenAreReadByTheSearch() {
        SettingActivity a = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        // Row 1028 holds the search thread count; after confirming it shows the stored 8.
        assertEquals("8", enter(a, 1028, "8"));
        AppBootstrap search = new AppBootstrap(a, false, new SearchListener() {
            public void onFinish() {}
            public void onItem(VideoTask item) {}
        });
        // An empty config array is enough, as the test only needs applySearchConfig to read the
        // thread count from the settings.
        search.applySearchConfig(new JSONArray());
        assertEquals(8, search.jarSearchThreads);
    }

    @Test
    public void threadTimesTaskCountAbove36IsRefused() {
        SettingActivity a = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        SharedPreferences setting = XmlPreferences.open(a, "setting");
        // Row 514 sets singleTaskThreadCount: with the task count at 2, 19 gives 38, over the
        // limit of 36, so nothing is stored, while 18 gives exactly 36 and is accepted.
        enter(a, 514, "19");
        assertEquals("任务数x单任务线程数不得大于36！", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.contains("singleTaskThreadCount"));
        assertEquals("18", enter(a, 514, "18"));
        // Row 515 sets taskCount: 3 times the stored 18 is 54, so it is refused and taskCount
        // keeps 2.
        enter(a, 515, "3");
        assertEquals("单任务线程数x任务数不得大于36！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, setting.getInt("taskCount", 2));
        assertEquals(18, setting.getInt("singleTaskThreadCount", 0));
        // Row 1028 has its own range 1-20, and an eleven-digit number gets the too-large message
        // rather than the range one.
        enter(a, 1028, "21");
        assertEquals("范围 1-20！", ShadowToast.getTextOfLatestToast());
        enter(a, 1028, "99999999999");
        assertEquals("数值过大，请重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipboardRowSwitchesReadingTheClipboard() {
        SettingActivity a = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        View row = a.findViewById(784);
        // One tap on row 784 stores readClipboard as false and the row text becomes 关.
        row.performClick();
        assertFalse(XmlPreferences.open(a, "setting").getBoolean("readClipboard", true));
        assertEquals("关", ((TextView) row.findViewById(R.id.item_setting_state)).getText().toString());
    }

    @Test
    public void sendCrashLogSendsTheLogTheCrashHandlerWroteWithAllFilesAccess() {
        // shared storage, and all-files access (Robolectric's app ops allow everything)
        ShadowEnvironment.addExternalDir("sdcard");
        SettingActivity a = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        // The log is written through CrashHelper before row 774 is tapped, so there is a file for
        // the send to point at.
        CrashHelper.writeLog(a, "the log");
        a.findViewById(774).performClick();
        // The started activity wraps the real ACTION_SEND in EXTRA_INTENT; its stream must end in
        // ekan_crash.txt.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("ekan_crash.txt"));
    }
}
