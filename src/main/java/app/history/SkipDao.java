/*
 * Keeps one time value per name in the skip table, in the same shape as PlayerDao: the caller
 * supplies the id on insert, finds an existing row with getIdByName, and changes it with
 * updateSkip. getTimeByName returns null for an unknown name or a NULL time, so a stored 0 stays a
 * real value.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SkipDao {

    public final DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public SkipDao(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }

    public void updateSkip(SkipRecord delta) {
        database = dbHelper.getWritableDatabase();
        // Rows are matched by id, and name and time are both rewritten.
        database.execSQL("update skip set name=?,time=? where id=?", new Object[]{
                delta.getName(),
                delta.getTime(),
                delta.getId()
        });
    }

    public Integer getTimeByName(String name) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from skip where name=?",
                new String[]{name});
        Integer time = null;
        if (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("time");
            // The column is looked up by name, so a missing time column also yields null.
            if (index != -1 && !cursor.isNull(index)) time = cursor.getInt(index);
        }
        cursor.close();
        return time;
    }

    public Integer getIdByName(String name) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select id from skip where name=?",
                new String[]{name});
        Integer id = null;
        if (cursor.moveToNext()) id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    public void insertSkip(SkipRecord entity) {
        database = dbHelper.getWritableDatabase();
        database.execSQL("insert into skip (id,name,time) values (?,?,?)", new Object[]{
                entity.getId(),
                entity.getName(),
                entity.getTime()
        });
    }

    public void clearSkip() {
        database = dbHelper.getWritableDatabase();
        // Clears every row at once.
        database.execSQL("delete from skip");
    }
}
