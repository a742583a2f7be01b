/*
 * Reads and writes enshrine rows through DatabaseHelper, pairing columns with FolderInfo
 * accessors: id with count, href with content, year with alias, type with tag, src with info,
 * source with title, item with subtitle, playUrl with summary and header with label. Every method
 * fetches a writable database from the helper before its statement, so no setup call is needed.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class EnshrineDao {
    public final DatabaseHelper helper;
    /**
     * Reassigned by each method to the helper's writable database, so it holds whichever
     * connection was used last rather than one opened in the constructor.
     */
    public SQLiteDatabase db;

    public EnshrineDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Falls back to 0 when the result has no such column, so a row from a table lacking that
     * column still builds a FolderInfo.
     */
    public static int getIntColumn(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    /**
     * Same fallback for text columns, giving the empty string when columnName is absent from the
     * result.
     */
    public static String getStringColumn(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        return index < 0 ? "" : cursor.getString(index);
    }

    public void insert(FolderInfo info) {
        db = helper.getWritableDatabase();
        // A positive count is used as an explicit id, and "insert or replace" overwrites any row
        // already holding that id. Otherwise id is left out and SQLite assigns one, because the
        // column is an integer primary key.
        if (info.getCount() > 0) {
            String sql = "insert or replace into enshrine (id,name,href,year,type,src,source,item,playUrl,header) values (?,?,?,?,?,?,?,?,?,?)";
            db.execSQL(sql, new Object[]{info.getCount(), info.getName(), info.getContent(), info.getAlias(),
                    info.getTag(), info.getInfo(), info.getTitle(), info.getSubtitle(), info.getSummary(), info.getLabel()});
        } else {
            String sql = "insert into enshrine (name,href,year,type,src,source,item,playUrl,header) values (?,?,?,?,?,?,?,?,?)";
            db.execSQL(sql, new Object[]{info.getName(), info.getContent(), info.getAlias(),
                    info.getTag(), info.getInfo(), info.getTitle(), info.getSubtitle(), info.getSummary(), info.getLabel()});
        }
    }

    /**
     * Overwrites every column except id with info's values; if no row has this id, nothing
     * changes.
     */
    public void update(FolderInfo info, int id) {
        db = helper.getWritableDatabase();
        String sql = "update enshrine set name=?,href=?,year=?,type=?,src=?,source=?,item=?,playUrl=?,header=? where id=?";
        db.execSQL(sql, new Object[]{info.getName(), info.getContent(), info.getAlias(), info.getTag(), info.getInfo(),
                info.getTitle(), info.getSubtitle(), info.getSummary(), info.getLabel(), id});
    }

    public FolderInfo findByName(String name) {
        db = helper.getWritableDatabase();
        // String.valueOf turns a null name into the text "null". Only the first matching row is
        // read, and null is returned when no row matches.
        Cursor cursor = db.rawQuery("select * from enshrine where name=?", new String[]{String.valueOf(name)});
        FolderInfo info = null;
        if (cursor.moveToNext()) {
            info = new FolderInfo();
            info.setCount(getIntColumn(cursor, "id"));
            info.setName(getStringColumn(cursor, "name"));
            info.setContent(getStringColumn(cursor, "href"));
            info.setAlias(getStringColumn(cursor, "year"));
            info.setTag(getStringColumn(cursor, "type"));
            info.setInfo(getStringColumn(cursor, "src"));
            info.setTitle(getStringColumn(cursor, "source"));
            info.setSubtitle(getStringColumn(cursor, "item"));
            info.setSummary(getStringColumn(cursor, "playUrl"));
            info.setLabel(getStringColumn(cursor, "header"));
        }
        cursor.close();
        return info;
    }

    public FolderInfo findById(int id) {
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from enshrine where id=?", new String[]{String.valueOf(id)});
        FolderInfo info = null;
        if (cursor.moveToNext()) {
            info = new FolderInfo();
            info.setCount(getIntColumn(cursor, "id"));
            info.setName(getStringColumn(cursor, "name"));
            info.setContent(getStringColumn(cursor, "href"));
            info.setAlias(getStringColumn(cursor, "year"));
            info.setTag(getStringColumn(cursor, "type"));
            info.setInfo(getStringColumn(cursor, "src"));
            info.setTitle(getStringColumn(cursor, "source"));
            info.setSubtitle(getStringColumn(cursor, "item"));
            info.setSummary(getStringColumn(cursor, "playUrl"));
            info.setLabel(getStringColumn(cursor, "header"));
        }
        cursor.close();
        return info;
    }

    public void deleteByName(String name) {
        db = helper.getWritableDatabase();
        db.execSQL("delete from enshrine where name=?", new String[]{name});
    }

    public void deleteByIds(Integer[] ids) {
        if (ids.length > 0) {
            StringBuilder sql = new StringBuilder();
            // For three ids this builds "?,?,?,", and the trailing comma is then removed so there
            // is one placeholder per id. An empty array does nothing, and the Integer array itself
            // becomes the bind arguments.
            for (int i = 0; i < ids.length; ++i) {
                sql.append('?').append(',');
            }
            sql.deleteCharAt(sql.length() - 1);
            db = helper.getWritableDatabase();
            db.execSQL("delete from enshrine where id in (" + sql + ")", ids);
        }
    }

    public long count() {
        db = helper.getWritableDatabase();
        // count(*) always yields exactly one row, so moveToFirst has a row to land on, and an
        // empty table gives 0.
        Cursor cursor = db.rawQuery("select count(*) from enshrine", null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    public ArrayList listByType(String config) {
        ArrayList list = new ArrayList();
        db = helper.getWritableDatabase();
        Cursor cursor;
        // An empty config or "全部" lists every row. "未知" lists rows whose type is null or the empty
        // string, which is the default the migrations give the column. Any other value must match
        // type exactly.
        if (TextUtils.isEmpty(config) || TextUtils.equals(config, "全部")) {
            cursor = db.rawQuery("select * from enshrine", new String[0]);
        } else if (TextUtils.equals("未知", config)) {
            cursor = db.rawQuery("select * from enshrine where type is null or type=?", new String[]{""});
        } else {
            cursor = db.rawQuery("select * from enshrine where type=?", new String[]{config});
        }
        while (cursor.moveToNext()) {
            FolderInfo info = new FolderInfo();
            info.setCount(getIntColumn(cursor, "id"));
            info.setName(getStringColumn(cursor, "name"));
            info.setContent(getStringColumn(cursor, "href"));
            info.setAlias(getStringColumn(cursor, "year"));
            info.setTag(getStringColumn(cursor, "type"));
            info.setInfo(getStringColumn(cursor, "src"));
            info.setTitle(getStringColumn(cursor, "source"));
            info.setSubtitle(getStringColumn(cursor, "item"));
            info.setSummary(getStringColumn(cursor, "playUrl"));
            info.setLabel(getStringColumn(cursor, "header"));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    public int getMaxId() {
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select max(id) from enshrine", null);
        int maxId = 0;
        while (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        return maxId;
    }

    public Integer findIdByName(String name) {
        db = helper.getWritableDatabase();
        // Returns the id of the first row with this name, or null when there is none, so absence
        // is not confused with an id of 0.
        Cursor cursor = db.rawQuery("select id from enshrine where name=?", new String[]{name});
        Integer id = null;
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }
}
