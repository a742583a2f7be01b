/*
 * Drives the history screen under Robolectric against a real history database filled through
 * HistoryDao. Each test inserts rows with played first, then builds AppHistoryActivity so the list
 * adapter sees them, and reads rows through row, which asks the adapter for fresh views. The first
 * test runs one chain on the same list: open a row, long-press to select, confirm a delete, then
 * long-press again and add to favourites. The second checks that switching the filter tab drops a
 * selection made before it, so delete refuses.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.activity.AppHistoryActivity;
import app.activity.AppPresentationActivity;
import app.history.EnshrineDao;
import app.history.FolderInfo;
import app.history.HistoryDao;
import app.history.HistoryItem;
import app.prefs.DatabasePathContext;

import com.wbtrans.usapp.omni.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Inserts one history row whose id is getMaxId plus one, so consecutive calls get increasing
     * ids. Type may be null. Source and episode are fixed, so the favourites check can match the
     * source later.
     */
    private static void played(HistoryDao dao, String name, String href, String type) {
        HistoryItem item = new HistoryItem();
        item.setType(type);
        item.setId(dao.getMaxId() + 1);
        item.setName(name);
        item.setHref(href);
        item.setSource("线路1");
        item.setItem("第1集");
        dao.insert(item);
    }

    /**
     * Asks the adapter for a new view for position i instead of reading the ListView's children,
     * so the ListView needs no measure or layout pass. Returns the name text that view shows.
     */
    private static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.item_data_name)).getText().toString();
    }

    @Test
    public void listsNewestFirstOpensTheDetailPageDeletesAndKeepsAsFavourite() {
        HistoryDao dao = new HistoryDao(new DatabasePathContext(RuntimeEnvironment.getApplication()));
        played(dao, "甲", "http://127.0.0.1:9/a", null);
        played(dao, "乙", "http://127.0.0.1:9/b", null);
        // The rows are inserted before setup so they already exist when the screen first reads the
        // history.
        HistoryActivity activity = Robolectric.buildActivity(AppHistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.store_listview);
        assertEquals(2, list.getAdapter().getCount());
        // 乙 was inserted second and got the higher id, and it is expected at position 0, ahead of
        // 甲.
        assertEquals("乙", row(list, 0));
        assertEquals("甲", row(list, 1));

        // Clicking the href view of row 1 (甲) must start the detail screen, with that row's href
        // as url and its name as title.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_data_href).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPresentationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/a", next.getStringExtra("url"));
        assertEquals("甲", next.getStringExtra("title"));

        // A long press enters manage mode with that row chosen; delete asks, then removes it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_data_href).performLongClick();
        activity.findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm click queued on the main looper, so the refreshed list is in
        // place before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("甲", row(list, 0));
        // The database itself must have lost the row, not only the adapter.
        assertEquals(1, dao.findByType("全部").size());

        // 收藏 in manage mode adds the chosen titles to the favourites, here outside any folder.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_data_href).performLongClick();
        activity.findViewById(R.id.btn_add_to_folder).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewGroup) sheet.findViewById(R.id.folder_list_container)).getChildAt(0).performClick();
        // Looked up by name in the favourites table. Content must carry the history row's href and
        // title its source.
        FolderInfo favourite = new EnshrineDao(new DatabasePathContext(activity)).findByName("甲");
        assertEquals("http://127.0.0.1:9/a", favourite.getContent());
        assertEquals("线路1", favourite.getTitle());
    }

    @Test
    public void aRowChosenBeforeSwitchingTheFilterTabIsNotDeleted() {
        HistoryDao dao = new HistoryDao(new DatabasePathContext(RuntimeEnvironment.getApplication()));
        // Two rows with different types, so a filter tab can hide one of them.
        played(dao, "甲", "http://127.0.0.1:9/a", "电影");
        played(dao, "乙", "http://127.0.0.1:9/b", "剧集");
        HistoryActivity activity = Robolectric.buildActivity(AppHistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.store_listview);
        // The long press selects row 0, which is 乙, the newest row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_data_href).performLongClick();
        ((ViewGroup) activity.findViewById(R.id.store_filter_layout)).getChildAt(2).performClick();
        // After the tab at child index 2 is clicked only 甲 is listed, so the selected 乙 is out of
        // view.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("甲", row(list, 0));
        activity.findViewById(R.id.btn_delete).performClick();
        // Delete shows a toast instead of a dialog because the tab switch cleared the selection.
        // Both rows stay, and the test expects findByType with 全部 to return rows of both types.
        assertEquals("请先选择要删除的记录", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dao.findByType("全部").size());
    }
}
