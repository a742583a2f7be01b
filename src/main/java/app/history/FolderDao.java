/*
 * Stores folder rows in the enshrine_folder table and maps them to PageResult objects, with
 * folderName carried in url, description in title and createTime in time. Each method fetches a
 * handle from its own DatabaseHelper, keeps it in the shared database field, and runs one
 * statement. The two exists checks turn a null description into an empty string, so a folder
 * matches whether its description was saved as '' or as NULL. insertFolder reads the new row id
 * back on the same connection.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FolderDao {

    public final DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public FolderDao(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Returns true if some row other than excludeId has the same folderName and description, so a
     * row is checked against all others but itself. For example, a null description becomes "" and
     * then matches rows whose description is '' or NULL.
     */
    public boolean existsFolderExcludingId(String folderName, String description, int excludeId) {
        database = dbHelper.getWritableDatabase();
        description = description == null ? "" : description;
        // A null description in the table matches an empty one
        Cursor cursor = database.rawQuery("select id from enshrine_folder where " +
                        "folderName=? and (description=?" +
                        " or (description is null and ?=''))" +
                        " and id!=?",
                new String[]{folderName, description, description, String.valueOf(excludeId)});
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    public void deleteFolder(int id) {
        database = dbHelper.getWritableDatabase();
        // Deleting an id that has no row changes nothing and raises no error.
        database.execSQL("delete from enshrine_folder where id=?", new Integer[]{id});
    }

    public void updateFolder(int id, String folderName, String description) {
        database = dbHelper.getWritableDatabase();
        // Unlike the exists checks, this writes a null description as NULL rather than as an empty
        // string.
        database.execSQL("update enshrine_folder set folderName=?,description=? where id=?",
                new Object[]{folderName, description, id});
    }

    public boolean existsFolder(String folderName, String description) {
        database = dbHelper.getWritableDatabase();
        description = description == null ? "" : description;
        // A null description in the table matches an empty one
        Cursor cursor = database.rawQuery("select id from enshrine_folder where " +
                        "folderName=? and (description=?" +
                        " or (description is null and ?=''))", new String[]{folderName, description, description});
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    public PageResult getFolder(int id) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from enshrine_folder where id=?",
                new String[]{String.valueOf(id)});
        // Stays null when no row has this id.
        PageResult season = null;
        if (cursor.moveToNext()) {
            season = new PageResult();
            season.setId(cursor.getInt(cursor.getColumnIndex("id")));
            season.setUrl(cursor.getString(cursor.getColumnIndex("folderName")));
            // getColumnIndex gives -1 for an absent column, so title is set only when the
            // description column exists.
            int index = cursor.getColumnIndex("description");
            if (index >= 0) {
                season.setTitle(cursor.getString(index));
            }
            season.setTime(cursor.getLong(cursor.getColumnIndex("createTime")));
        }
        cursor.close();
        return season;
    }

    public long insertFolder(PageResult season) {
        database = dbHelper.getWritableDatabase();
        database.execSQL("insert into enshrine_folder " +
                        "(folderName,description,createTime) values (?,?,?)",
                new Object[]{season.getUrl(), season.getTitle(), season.getTime()});
        // Stays -1 if the rowid query returns no row.
        long id = -1;
        // last_insert_rowid is kept per connection, so it must run on this same handle right after
        // the insert to return the new row's id.
        Cursor cursor = database.rawQuery("select last_insert_rowid()", null);
        if (cursor.moveToFirst()) id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    public ArrayList listFolders() {
        ArrayList list = new ArrayList();
        database = dbHelper.getWritableDatabase();
        // Newest folders come first, ordered by createTime.
        Cursor cursor = database.rawQuery("select * from enshrine_folder " +
                "order by createTime desc", null);
        while (cursor.moveToNext()) {
            PageResult season = new PageResult();
            season.setId(cursor.getInt(cursor.getColumnIndex("id")));
            season.setUrl(cursor.getString(cursor.getColumnIndex("folderName")));
            int index = cursor.getColumnIndex("description");
            if (index >= 0) {
                season.setTitle(cursor.getString(index));
            }
            season.setTime(cursor.getLong(cursor.getColumnIndex("createTime")));
            list.add(season);
        }
        cursor.close();
        return list;
    }
}
