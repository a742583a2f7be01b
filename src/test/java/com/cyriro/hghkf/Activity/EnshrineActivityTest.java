/*
 * Tests the favourites screen's two ways of carrying favourites out and back in. One test exports
 * both favourites to a JSON file in the public Downloads folder, empties the table and imports the
 * file through the screen's file-pick result. The other copies a folder's share link, wipes the
 * folder, its favourites and their link, and opens the share link as a view intent. Both read the
 * tables through DAOs built on a DatabasePathContext around the application.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.activity.AppEnshrineActivity;
import app.history.EnshrineDao;
import app.history.EnshrineFolderDao;
import app.history.FolderDao;
import app.history.FolderInfo;
import app.history.PageResult;
import app.prefs.DatabasePathContext;

import com.wbtrans.usapp.omni.R;

@RunWith(RobolectricTestRunner.class)
public class EnshrineActivityTest {

    private final Context db = new DatabasePathContext(RuntimeEnvironment.getApplication());

    private static FolderInfo favourite(int id, String name) {
        FolderInfo info = new FolderInfo();
        info.setCount(id);
        info.setName(name);
        info.setContent("http://127.0.0.1:9/" + id);
        info.setTitle("线路" + id);
        info.setSubtitle("第" + id + "集");
        return info;
    }

    /**
     * Builds every adapter row directly, without layout, and joins the shown names as "name;" so
     * that order is compared too.
     */
    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.item_data_name)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void exportedFavouritesImportIntoAnEmptyDatabase() {
        EnshrineDao dao = new EnshrineDao(db);
        dao.insert(favourite(1, "甲"));
        dao.insert(favourite(2, "乙"));
        EnshrineActivity activity = Robolectric.buildActivity(AppEnshrineActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.store_listview);
        String before = names(list);
        assertEquals(2, list.getAdapter().getCount());

        // Menu item id 3 is the export, and the file it writes is checked below.
        activity.onMainMenuItem(new RoboMenuItem(3));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "收藏备份.json");
        assertTrue(file.exists());
        dao.deleteByIds(new Integer[]{1, 2});
        // reloadAll rereads the table, so the list shows the deletion.
        activity.reloadAll();
        assertEquals(0, list.getAdapter().getCount());

        // Import > from a file: the picked file comes back to the screen and is read in.
        activity.onMainMenuItem(new RoboMenuItem(4));
        activity.importDialog.findViewById(R.id.btn_import_local).performClick();
        // The file picker was started for a result, and the test answers it with the exported
        // file's Uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The same names come back in the same order as before the export.
        assertEquals(before, names(list));
        FolderInfo back = dao.findByName("乙");
        // Content, title and subtitle survive the round trip, not only the name.
        assertEquals("http://127.0.0.1:9/2", back.getContent());
        assertEquals("线路2", back.getTitle());
        assertEquals("第2集", back.getSubtitle());
    }

    @Test
    public void aFolderShareLinkOpensAsADeepLinkAndBringsTheFolderBack() {
        EnshrineDao dao = new EnshrineDao(db);
        FolderDao folders = new FolderDao(db);
        EnshrineFolderDao relations = new EnshrineFolderDao(db);
        dao.insert(favourite(1, "甲"));
        dao.insert(favourite(2, "乙"));
        PageResult folder = new PageResult();
        folder.setUrl("周末");
        folder.setTitle("待看");
        int folderId = (int) folders.insertFolder(folder);
        relations.addIfAbsent(2, folderId);
        EnshrineActivity activity = Robolectric.buildActivity(AppEnshrineActivity.class).setup().get();
        // Folder menu item id 2 puts the share link on the clipboard.
        activity.onFolderMenuItem(folders.getFolder(folderId), new RoboMenuItem(2));
        String link = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        String eksc = link.substring(link.indexOf("eksc://"));

        dao.deleteByIds(new Integer[]{1, 2});
        folders.deleteFolder(folderId);
        relations.deleteByFolder(folderId);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(eksc));
        // The link arrives as an ACTION_VIEW intent, as when it is opened from outside, and the
        // positive button of the dialog it shows confirms the import.
        EnshrineActivity opened = Robolectric.buildActivity(AppEnshrineActivity.class, view).setup().get();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the confirmation posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // 甲 was not in the folder, so the link does not bring it back.
        assertNull(dao.findByName("甲"));
        PageResult back = (PageResult) folders.listFolders().get(0);
        assertEquals("周末", back.getUrl());
        assertEquals("待看", back.getTitle());
        // The restored link ties the new folder to the restored 乙, whatever ids they now have.
        int id = (Integer) relations.getEnshrineIdsByFolder(back.getId()).get(0);
        assertEquals("乙", dao.findById(id).getName());
        // A favourite in a folder shows under the folder card, not in the uncategorised list.
        assertEquals("收藏夹 (1)", ((TextView) opened.findViewById(R.id.folder_section_title)).getText().toString());
        assertEquals("", names(opened.findViewById(R.id.store_listview)));
    }
}
