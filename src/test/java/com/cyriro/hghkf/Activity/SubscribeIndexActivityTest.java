/*
 * Follows the custom data path from the subscription screen to the section grid, the per-section
 * list editor and the raw JSON editor, all working on one customData string in the subscribe
 * preferences. next() carries each hop: it takes the intent the current activity started, checks
 * its class and builds the target. After each edit the test parses customData again to see what
 * was written, so each step depends on the state the earlier ones left.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.activity.AppSubscribeActivity;
import app.prefs.XmlPreferences;

import com.wbtrans.usapp.omni.R;

@RunWith(RobolectricTestRunner.class)
public class SubscribeIndexActivityTest {

    /**
     * Fails if the next started activity is of another class; idling afterwards lets work posted
     * during setup finish before the views are read.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void customDataSectionsAreOpenedSwitchedAndEditedAsJson() throws Exception {
        SharedPreferences prefs = XmlPreferences.open(RuntimeEnvironment.getApplication(), "subscribe");
        // Two sections, searchConfig with two entries and an empty analysisApi, give the grid its
        // two tiles, searchConfig's first.
        prefs.edit().putString("customData", "{\"targetVersion\":1,\"author\":\"本机\",\"contact\":\"无\",\"message\":\"说明\","
                + "\"searchConfig\":[{\"configName\":\"站A\"},{\"configName\":\"站B\"}],\"analysisApi\":{}}").commit();
        SubscribeActivity subscriptions = Robolectric.buildActivity(AppSubscribeActivity.class).setup().get();
        subscriptions.findViewById(R.id.activity_subscribe_custom).performClick();
        SubscribeIndexActivity index = next(subscriptions, app.activity.AppSubscribeIndexActivity.class);
        GridLayout grid = index.findViewById(R.id.activity_subscribe_index_grid);
        assertEquals(2, grid.getChildCount());
        assertEquals("搜索配置", ((TextView) grid.getChildAt(0).findViewById(R.id.item_subscribe_index_name)).getText().toString());

        // A tile opens the list editor; switching 站B off stores it unusable in place.
        grid.getChildAt(0).performClick();
        SubscribeEditorActivity editor = next(index, app.activity.AppSubscribeEditorActivity.class);
        ListView list = editor.findViewById(R.id.subscribe_edit_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("站B", ((TextView) row.findViewById(R.id.item_subscribe_edit_name)).getText().toString());
        ((SwitchCompat) row.findViewById(R.id.item_subscribe_edit_switch)).setChecked(false);
        JSONObject stored = new JSONObject(prefs.getString("customData", "{}"));
        assertFalse(stored.getJSONArray("searchConfig").getJSONObject(1).getBoolean("usable"));
        assertEquals("站A", stored.getJSONArray("searchConfig").getJSONObject(0).getString("configName"));

        // The add button's dialog offers the section's template; filled in and named, it is saved.
        editor.findViewById(R.id.actionbar_refresh).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText body = dialog.findViewById(R.id.dialog_subscribe_editor_add_text);
        // The template holds the text "{SearchWord}; a loopback URL is put in front of it so the
        // new entry has a search address.
        body.setText(body.getText().toString().replace("\"{SearchWord}", "\"http://127.0.0.1:9/?wd={SearchWord}"));
        ((EditText) dialog.findViewById(R.id.dialog_subscribe_editor_add_name)).setText("站D");
        dialog.findViewById(R.id.dialog_subscribe_editor_add_finish).performClick();
        // The new entry is appended at index 2 and keeps the template's configType MacCMS.
        JSONObject added = new JSONObject(prefs.getString("customData", "{}")).getJSONArray("searchConfig").getJSONObject(2);
        assertEquals("站D", added.getString("configName"));
        assertEquals("MacCMS", added.getString("configType"));

        // A row's dialog saves the JSON typed into it.
        list.getAdapter().getView(0, null, list).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_subscribe_editor_text)).setText("{\"configName\":\"站A\",\"sort\":1}");
        dialog.findViewById(R.id.dialog_subscribe_editor_finish).performClick();
        assertEquals("已存为自定义数据！", ShadowToast.getTextOfLatestToast());
        stored = new JSONObject(prefs.getString("customData", "{}"));
        assertEquals(1, stored.getJSONArray("searchConfig").getJSONObject(0).getInt("sort"));

        // A long press opens the section as raw JSON: text that is no JSON is refused, JSON is saved.
        grid.getChildAt(0).performLongClick();
        CustomJsonActivity json = next(index, app.activity.AppCustomJsonActivity.class);
        EditText text = json.findViewById(R.id.custom_json_edit);
        // An array missing its closing brace and bracket is refused with the format toast.
        text.setText("[{\"configName\":\"站C\"");
        json.findViewById(R.id.custom_json_save).performClick();
        assertEquals("格式不正确，请检查后重试！", ShadowToast.getTextOfLatestToast());
        // A leading # line is accepted and dropped: searchConfig becomes just the one-element
        // array, while other keys of customData such as message stay.
        text.setText("# 只留一个\n[{\"configName\":\"站C\"}]");
        json.findViewById(R.id.custom_json_save).performClick();
        assertEquals("已保存！", ShadowToast.getTextOfLatestToast());
        stored = new JSONObject(prefs.getString("customData", "{}"));
        assertEquals("[{\"configName\":\"站C\"}]", stored.getJSONArray("searchConfig").toString());
        assertEquals("说明", stored.getString("message"));
    }
}
