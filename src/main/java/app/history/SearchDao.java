/*
 * Stores search entries, each an id and an info string, in the search table. listSearch reads rows
 * one slice at a time, and deleteSearchByIds removes a set of ids in one statement. getIdByInfo
 * and getMaxId let a caller find an existing entry or the highest id before calling insertSearch,
 * which writes the id it is given.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SearchDao {

    public final DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public SearchDao(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * page is bound as the offset in SQLite's "limit offset,count", not as a page number: page=20
     * with limit=10 returns rows 21 to 30. With no order by, the rows come in whatever order
     * SQLite returns them.
     */
    public ArrayList listSearch(int page, int limit) {
        ArrayList list = new ArrayList();
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from search limit ?,?",
                new String[]{String.valueOf(page), String.valueOf(limit)});
        while (cursor.moveToNext()) {
            SearchRecord season = new SearchRecord();
            season.setId(cursor.getInt(cursor.getColumnIndex("id")));
            season.setInfo(cursor.getString(cursor.getColumnIndex("info")));
            list.add(season);
        }
        cursor.close();
        return list;
    }

    public void deleteSearchByIds(Integer[] ids) {
        int length = ids.length;
        // An empty array is skipped because "in ()" is not valid SQL; ids must not be null.
        if (length > 0) {
            // One "?" placeholder per id, comma separated
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                builder.append('?').append(',');
            }
            // Drops the trailing comma: for three ids the list becomes "?,?,?".
            builder.deleteCharAt(builder.length() - 1);
            database = dbHelper.getWritableDatabase();
            database.execSQL("delete from search where id in (" + builder + ")", ids);
        }
    }

    public int getMaxId() {
        int id = 0;
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select max(id) from search", null);
        if (cursor.moveToNext()) id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    public Integer getIdByInfo(String info) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select id from search where info=?",
                new String[]{info});
        Integer id = null;
        if (cursor.moveToNext()) id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    public void insertSearch(SearchRecord season) {
        database = dbHelper.getWritableDatabase();
        database.execSQL("insert into search (id,info) values (?,?)", new Object[]{
                season.getId(),
                season.getInfo()
        });
    }

    public void clearSearch() {
        database = dbHelper.getWritableDatabase();
        database.execSQL("delete from search");
    }
}
