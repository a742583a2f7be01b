/*
 * Checks the app's SQLite stores under Robolectric: watch history, favourites and their folders,
 * search history, per-title skip and jump times, playback positions, and the schema upgrade. The
 * history and search tests copy the screens' save rule. That rule deletes any row with the same
 * key, then inserts under max id + 1, so list order and de-duplication both follow from ids. Each
 * DAO is built over the same wrapped context. The upgrade test writes an old version 7 file by
 * hand before DatabaseHelper opens it, so the upgrade path runs instead of a fresh create.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.DatabasePathContext;
import app.prefs.StorageDirs;

@RunWith(RobolectricTestRunner.class)
public class HistoryDaoTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own wrapper. The first test
     * expects database.db under StorageDirs.getDatabaseDir of this context after one insert.
     */
    private final Context context = new DatabasePathContext(RuntimeEnvironment.getApplication());

    /** The screens' rule: one row per title, the newest under max id + 1, shown in reverse. */
    private static void save(HistoryDao dao, String name, String type) {
        // The old row must go before getMaxId is read. With rows A=1 and B=2, re-saving A deletes
        // 1, max is still 2, and A comes back as 3, so it sorts after B.
        Integer old = dao.findIdByName(name);
        if (old != null) dao.deleteByIds(new Integer[]{old});
        HistoryItem item = new HistoryItem();
        item.setId(dao.getMaxId() + 1);
        item.setName(name);
        item.setType(type);
        item.setItem("ep1");
        dao.insert(item);
    }

    /**
     * findByType returns an untyped ArrayList, so each element is cast to HistoryItem to read its
     * name.
     */
    private static ArrayList<String> names(ArrayList list) {
        ArrayList<String> names = new ArrayList<>();
        for (Object o : list) names.add(((HistoryItem) o).getName());
        return names;
    }

    @Test
    public void historyAddUpdateListDeleteClear() {
        HistoryDao dao = new HistoryDao(context);
        save(dao, "A", "电影");
        assertTrue(new File(StorageDirs.getDatabaseDir(context), "database.db").exists());
        save(dao, "B", null);
        // After this save the ids are B=2 and A=3.
        save(dao, "A", "电影");
        // findByType gives B then A (ascending id), and reversing puts the newest save first,
        // which is the order the screens show.
        ArrayList all = dao.findByType("全部");
        Collections.reverse(all);
        assertEquals(Arrays.asList("A", "B"), names(all));
        // B was saved with a null type and is the only row listed under 未知.
        assertEquals(Arrays.asList("B"), names(dao.findByType("未知")));

        HistoryItem a = dao.findByName("A");
        a.setItem("ep7");
        a.setPlayUrl("http://127.0.0.1/7.m3u8");
        // The row to overwrite is found by the id passed here, so the item must carry its stored
        // id.
        dao.update(a, a.getId());
        assertEquals("ep7", dao.findByName("A").getItem());

        dao.deleteByIds(new Integer[]{dao.findIdByName("B")});
        assertNull(dao.findByName("B"));
        // An empty id array deletes nothing and leaves the count at 1.
        dao.deleteByIds(new Integer[0]);
        assertEquals(1, dao.count());
        dao.deleteByIds(new Integer[]{a.getId()});
        assertEquals(0, dao.count());
        // On an empty table getMaxId is 0, so the next save starts again at id 1.
        assertEquals(0, dao.getMaxId());
    }

    @Test
    public void favouritesInFolders() {
        EnshrineDao favourites = new EnshrineDao(context);
        FolderDao folders = new FolderDao(context);
        EnshrineFolderDao relations = new EnshrineFolderDao(context);
        FolderInfo info = new FolderInfo();
        // Max id + 1 follows the same numbering as the history rows, and findIdByName then reads
        // back the id that was actually stored.
        info.setCount(favourites.getMaxId() + 1);
        info.setName("A");
        info.setLabel("Referer: x");
        favourites.insert(info);
        int id = favourites.findIdByName("A");
        assertEquals("Referer: x", favourites.findByName("A").getLabel());

        // Folders are PageResult objects whose url is the name that existsFolder matches.
        // listFolders returns second (time 2) before first (time 1).
        PageResult folder = new PageResult();
        folder.setUrl("watch");
        folder.setTime(1);
        int first = (int) folders.insertFolder(folder);
        folder.setUrl("later");
        folder.setTime(2);
        int second = (int) folders.insertFolder(folder);
        assertTrue(folders.existsFolder("watch", null));
        // With the only folder named watch excluded by its id, the name check comes back false.
        assertFalse(folders.existsFolderExcludingId("watch", "", first));
        assertEquals(second, ((PageResult) folders.listFolders().get(0)).getId());

        // The second addIfAbsent with the same pair adds nothing, so the folder counts 1.
        relations.addIfAbsent(id, first);
        relations.addIfAbsent(id, first);
        assertEquals(1, relations.countByFolder(first));
        // replaceFolders moves the favourite out of first and into second, leaving first empty.
        relations.replaceFolders(id, second);
        assertEquals(Collections.emptyList(), relations.getEnshrineIdsByFolder(first));
        assertEquals(Arrays.asList(id), relations.getEnshrineIdsByFolder(second));

        // The relation is removed before the favourite itself; afterwards isEnshrined is false and
        // the name no longer resolves.
        relations.deleteRelation(id, second);
        favourites.deleteByName("A");
        assertFalse(relations.isEnshrined(id));
        assertNull(favourites.findIdByName("A"));
        assertEquals(0, favourites.count());
    }

    @Test
    public void searchHistoryDedupesAndClears() {
        SearchDao dao = new SearchDao(context);
        // Trace: x=1, y=2, then the second x deletes 1 and is reinserted as 3. Two rows remain,
        // with x at index 1.
        for (String q : new String[]{"x", "y", "x"}) {
            Integer old = dao.getIdByInfo(q);
            if (old != null) dao.deleteSearchByIds(new Integer[]{old});
            SearchRecord r = new SearchRecord();
            r.setId(dao.getMaxId() + 1);
            r.setInfo(q);
            dao.insertSearch(r);
        }
        ArrayList list = dao.listSearch(0, dao.getMaxId());
        assertEquals(2, list.size());
        assertEquals("x", ((SearchRecord) list.get(1)).getInfo());
        dao.clearSearch();
        assertEquals(0, dao.listSearch(0, 10).size());
    }

    @Test
    public void skipJumpAndPositionPerTitle() {
        SkipDao skips = new SkipDao(context);
        JumpDao jumps = new JumpDao(context);
        PlayerDao players = new PlayerDao(context);
        SkipRecord skip = new SkipRecord();
        // Skip and jump rows take a fixed id 1. The insert stores 90, and updateSkip then replaces
        // it with 75.
        skip.setId(1);
        skip.setName("A");
        skip.setTime(90);
        skips.insertSkip(skip);
        skip.setTime(75);
        skips.updateSkip(skip);
        JumpItem jump = new JumpItem();
        jump.setId(1);
        jump.setName("A");
        jump.setTime(120);
        jumps.insert(jump);
        PlayerRecord player = new PlayerRecord();
        player.setId(players.getMaxId() + 1);
        player.setLabel("A-ep1");
        // Player rows are looked up by label, and the position is written by a later updatePlayer,
        // not the insert.
        players.insertPlayer(player);
        player.setPosition(4200);
        players.updatePlayer(player);

        assertEquals(Integer.valueOf(75), skips.getTimeByName("A"));
        // Unknown names give null rather than 0.
        assertNull(skips.getTimeByName("B"));
        assertEquals(Integer.valueOf(120), jumps.getTimeByName("A"));
        assertNull(jumps.findIdByName("B"));
        assertEquals(Integer.valueOf(4200), players.getPositionByLabel("A-ep1"));
        skips.clearSkip();
        jumps.deleteAll();
        assertNull(skips.getIdByName("A"));
        assertNull(jumps.getTimeByName("A"));
    }

    @Test
    public void anOldDatabaseIsUpgradedInPlace() {
        File file = context.getDatabasePath("database.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Both tables carry only the early columns, and the file is stamped version 7, so
        // DatabaseHelper must add columns and tables up to 12.
        old.execSQL("create table history (id integer primary key,name text,href text,year text,src text,source text,item text)");
        old.execSQL("create table enshrine (id integer primary key,name text,href text,year text,src text,source text,item text)");
        old.setVersion(7);
        old.close();

        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(12, db.getVersion());
        // Opening the helper upgrades in place: enshrine gains header, and enshrine_folder and
        // flit are created.
        assertTrue(helper.columnExists(db, "enshrine", "header"));
        assertTrue(helper.columnExists(db, "enshrine_folder", "description"));
        // count(*) always yields one row, so moveToFirst succeeding shows flit exists; on a
        // missing table rawQuery would throw.
        Cursor c = db.rawQuery("select count(*) from flit", null);
        assertTrue(c.moveToFirst());
        c.close();
        helper.close();
    }
}
