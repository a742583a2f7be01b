/*
 * Keeps name, source and item text per id in the local table through the helper's writable
 * database, which is fetched again into the db field on each call. findByName reads one row back
 * into a LocalItem; insert takes the id from the item, update matches rows by id, and deleteByName
 * removes rows by name.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocalDao {

    public final DatabaseHelper helper;
    public SQLiteDatabase db;

    public LocalDao(Context context){
        helper = new DatabaseHelper(context);
    }

    public void update(LocalItem localItem){
        db = helper.getWritableDatabase();
        String sql = "update local set name=?,source=?,item=? where id=?";
        Object[] object = {localItem.getName(), localItem.getSource(),localItem.getItem(),localItem.getId()};
        db.execSQL(sql,object);
    }

    /**
     * The aggregate query returns exactly one row, so the if branch runs and maxId takes that
     * row's value.
     */
    public int getMaxId(){
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select max(id) from local",null);
        int maxId = 0;
        if (cursor.moveToNext()){
            maxId = cursor.getInt(0);
        }
        cursor.close();
        return maxId;
    }

    /**
     * Returns null when no row has this name or when any of the four expected columns is missing
     * from the result; only the first matching row is used.
     */
    public LocalItem findByName(String name){
        LocalItem localItem = null;
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from local where name=?",new String[]{name});
        if (cursor.moveToNext()) {
            int id = cursor.getColumnIndex("id");
            int datumName = cursor.getColumnIndex("name");
            int datumSource = cursor.getColumnIndex("source");
            int datumItem = cursor.getColumnIndex("item");
            if (id != -1&&datumName != -1&&datumSource != -1&&datumItem != -1) {
                localItem = new LocalItem();
                localItem.setId(cursor.getInt(id));
                localItem.setName(cursor.getString(datumName));
                localItem.setSource(cursor.getString(datumSource));
                localItem.setItem(cursor.getString(datumItem));
            }
        }
        cursor.close();
        return localItem;
    }

    public void insert(LocalItem Item){
        db = helper.getWritableDatabase();
        String sql = "insert into local (id,name,source,item) values (?,?,?,?)";
        Object[] object = {Item.getId(), Item.getName(),Item.getSource(),Item.getItem()};
        db.execSQL(sql,object);
    }

    /**
     * Deletes every row with this name, not just the first.
     */
    public void deleteByName(String name){
        db = helper.getWritableDatabase();
        String sql = "delete from local where name=?";
        db.execSQL(sql,new Object[]{name});
    }
}
