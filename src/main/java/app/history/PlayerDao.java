/*
 * Keeps one saved position per label in the player table. Lookups return Integer, so a missing row
 * or a NULL position comes back as null rather than 0. insertPlayer writes the id the caller
 * supplies, and getMaxId reports the highest id in use, or 0 when the table is empty.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlayerDao {

    public final DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public PlayerDao(Context context) {
        this.dbHelper = new DatabaseHelper(context);
    }

    public Integer getPositionByLabel(String label) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from player where label=?",
                new String[]{label});
        Integer position = null;
        if (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("position");
            // The result stays null if the position column is absent or holds NULL.
            if (index != -1 && !cursor.isNull(index)) position = cursor.getInt(index);
        }
        cursor.close();
        return position;
    }

    public void updatePlayer(PlayerRecord delta) {
        database = dbHelper.getWritableDatabase();
        // Rows are matched by id, and the label in delta is overwritten too; an unknown id updates
        // nothing.
        database.execSQL("update player set label=?,position=? where id=?", new Object[]{
                delta.getLabel(),
                delta.getPosition(),
                delta.getId()
        });
    }

    public int getMaxId() {
        int id = 0;
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select max(id) from player", null);
        // max(id) over an empty table is NULL, which getInt reads as 0.
        if (cursor.moveToNext()) id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    public Integer getIdByLabel(String label) {
        database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select id from player where label=?",
                new String[]{label});
        Integer id = null;
        if (cursor.moveToNext()) id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    public void insertPlayer(PlayerRecord entity) {
        database = dbHelper.getWritableDatabase();
        database.execSQL("insert into player (id,label,position) values (?,?,?)", new Object[]{
                entity.getId(),
                entity.getLabel(),
                entity.getPosition()
        });
    }

    public void clearPlayers() {
        database = dbHelper.getWritableDatabase();
        // Removes every row, so getMaxId then returns 0.
        database.execSQL("delete from player");
    }
}
