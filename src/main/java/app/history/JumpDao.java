/*
 * Stores a time value per name in the jump table, using the helper's writable database, which is
 * fetched again into the db field on every call. Lookups go by name and return null on no match,
 * while update matches rows by id, which findIdByName can supply for a given name.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class JumpDao {

    public final DatabaseHelper helper;
    public SQLiteDatabase db;

    public JumpDao(Context context){
        helper = new DatabaseHelper(context);
    }

    public void update(JumpItem jumpItem){
        db = helper.getWritableDatabase();
        String sql = "update jump set name=?,time=? where id=?";
        Object[] object = {jumpItem.getName(), jumpItem.getTime(), jumpItem.getId()};
        db.execSQL(sql,object);
    }

    /**
     * Returns null when no row matches, when the result has no time column, or when the stored
     * time is NULL, so callers can tell an absent time from 0.
     */
    public Integer getTimeByName(String name){
        Integer time = null;
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from jump where name=?", new String[]{name});
        if (cursor.moveToNext()) {
            int position = cursor.getColumnIndex("time");
            if (position != -1 && !cursor.isNull(position)){
                time = cursor.getInt(position);
            }
        }
        cursor.close();
        return time;
    }

    public Integer findIdByName(String name){
        Integer id = null;
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select id from jump where name=?", new String[]{name});
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    public void insert(JumpItem jumpItem){
        db = helper.getWritableDatabase();
        String sql = "insert into jump (id,name,time) values (?,?,?)";
        Object[] object = {jumpItem.getId(), jumpItem.getName(), jumpItem.getTime()};
        db.execSQL(sql,object);
    }

    /**
     * Removes every row of the jump table.
     */
    public void deleteAll(){
        db = helper.getWritableDatabase();
        String sql = "delete from jump";
        db.execSQL(sql);
    }
}
