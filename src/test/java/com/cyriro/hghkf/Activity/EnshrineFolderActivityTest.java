/*
 * Moves a favourite between two folders through the folder screen and checks each folder's list
 * afterwards. open() binds a folder card of the favourites screen by hand, clicks it, and builds
 * the folder screen from the intent that click started, so each folder is reached the way a tap
 * reaches it.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.activity.AppEnshrineActivity;
import app.history.EnshrineDao;
import app.history.EnshrineFolderDao;
import app.history.FolderDao;
import app.history.FolderInfo;
import app.history.PageResult;
import app.prefs.DatabasePathContext;

import com.wbtrans.usapp.omni.R;

@RunWith(RobolectricTestRunner.class)
public class EnshrineFolderActivityTest {

    /**
     * The folder name is stored as the url, and time sets the folder's order.
     */
    private static int folder(FolderDao dao, String name, long time) {
        PageResult folder = new PageResult();
        folder.setUrl(name);
        folder.setTitle("");
        folder.setTime(time);
        return (int) dao.insertFolder(folder);
    }

    /** Opens the folder card at position on the favourites screen, as a tap on it does. */
    private static EnshrineFolderActivity open(EnshrineActivity favourites, int position) {
        RecyclerView cards = favourites.findViewById(R.id.folder_recyclerview);
        // Creating and binding one holder by hand gives the card its click handler without laying
        // out the RecyclerView.
        RecyclerView.ViewHolder holder = favourites.folderAdapter.createViewHolder(cards, 0);
        favourites.folderAdapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
        Intent intent = shadowOf(favourites).getNextStartedActivity();
        return Robolectric.buildActivity(EnshrineFolderActivity.class, intent).setup().get();
    }

    private static String names(EnshrineFolderActivity activity) {
        ListView list = activity.findViewById(R.id.folder_listview);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.item_data_name)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void aFavouriteMovedToAnotherFolderShowsThere() {
        Context db = new DatabasePathContext(RuntimeEnvironment.getApplication());
        FolderDao folders = new FolderDao(db);
        int from = folder(folders, "在看", 2);
        folder(folders, "看完", 1);
        FolderInfo info = new FolderInfo();
        info.setCount(1);
        info.setName("甲");
        new EnshrineDao(db).insert(info);
        // Links favourite 1 to the 在看 folder.
        new EnshrineFolderDao(db).addIfAbsent(1, from);
        EnshrineActivity favourites = Robolectric.buildActivity(AppEnshrineActivity.class).setup().get();

        // Folders are listed newest first: 在看, then 看完.
        EnshrineFolderActivity watching = open(favourites, 0);
        assertEquals("在看", ((TextView) watching.findViewById(R.id.folder_header_name)).getText().toString());
        assertEquals("甲;", names(watching));
        ListView list = watching.findViewById(R.id.folder_listview);
        // The long press on the row's link puts it in the set that the move button acts on.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_data_href).performLongClick();
        watching.findViewById(R.id.folder_btn_move).performClick();
        // The test picks the first folder the dialog lists, and the last check shows it is 看完.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.folder_list_container)).getChildAt(0).performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();

        // The moved favourite leaves this list at once, and the empty-state view shows.
        assertEquals("", names(watching));
        assertEquals(View.VISIBLE, watching.findViewById(R.id.folder_have_not).getVisibility());
        // The favourites screen reloads before 看完 is opened at position 1.
        favourites.reloadAll();
        assertEquals("甲;", names(open(favourites, 1)));
    }
}
