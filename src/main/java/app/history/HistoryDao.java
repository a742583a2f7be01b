/*
 * Reads and writes rows of the history table through the helper's writable database, which each
 * method fetches again into the shared db field before querying. findByType and findByName turn
 * each cursor row into a HistoryItem, reading every column through getIntColumn and
 * getStringColumn, so a column absent from the result yields 0 or an empty string instead of
 * failing. The write methods bind values by position, so each Object array must list values in the
 * same order as the column names in its SQL. Each cursor opened here is closed before its method
 * returns.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class HistoryDao {

    public final DatabaseHelper helper;
    public SQLiteDatabase db;

    public HistoryDao(Context context){
        helper = new DatabaseHelper(context);
    }

    /**
     * Returns 0 when the cursor has no column of that name, since getColumnIndex reports a missing
     * column as a negative index.
     */
    public static int getIntColumn(Cursor cursor, String columnName) {
        int position = cursor.getColumnIndex(columnName);
        if (position < 0) {
            return 0;
        } else {
            return cursor.getInt(position);
        }
    }

    /**
     * Same lookup as getIntColumn, but a missing column gives an empty string instead of 0.
     */
    public static String getStringColumn(Cursor cursor, String columnName) {
        int position = cursor.getColumnIndex(columnName);
        if (position < 0) {
            return "";
        } else {
            return cursor.getString(position);
        }
    }

    /**
     * An aggregate with no GROUP BY yields exactly one row, so this loop runs once and maxId takes
     * that row's value.
     */
    public int getMaxId() {
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select max(id) from history",null);
        int maxId = 0;
        while (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        return maxId;
    }

    public ArrayList findByType(String type){
        ArrayList arrayList = new ArrayList();
        db = helper.getWritableDatabase();
        Cursor cursor;
        // A null or empty type and the literal 全部 both return every row unfiltered; 未知 matches
        // rows whose type is NULL or an empty string; any other value must equal type exactly.
        if (TextUtils.isEmpty(type)||TextUtils.equals(type,"全部")){
            cursor = db.rawQuery("select * from history", new String[]{});
        }else {
            if (TextUtils.equals("未知",type)){
                cursor = db.rawQuery("select * from history where type is null or type=?",new String[]{""});
            }else {
                cursor = db.rawQuery("select * from history where type=?",new String[]{type});
            }
        }
        while (cursor.moveToNext()){
            HistoryItem historyItem = new HistoryItem();
            historyItem.setId(getIntColumn(cursor,"id"));
            historyItem.setName(getStringColumn(cursor,"name"));
            historyItem.setHref(getStringColumn(cursor,"href"));
            historyItem.setYear(getStringColumn(cursor,"year"));
            historyItem.setType(getStringColumn(cursor,"type"));
            historyItem.setSrc(getStringColumn(cursor,"src"));
            historyItem.setSource(getStringColumn(cursor,"source"));
            historyItem.setItem(getStringColumn(cursor,"item"));
            historyItem.setPlayUrl(getStringColumn(cursor,"playUrl"));
            historyItem.setHeader(getStringColumn(cursor,"header"));
            arrayList.add(historyItem);
        }
        cursor.close();
        return arrayList;
    }

    public void deleteByIds(Integer[] ids){
        // An empty array does nothing; without this check deleteCharAt would be given -1 on an
        // empty builder and throw StringIndexOutOfBoundsException.
        if (ids.length>0){
            StringBuilder stringBuilder = new StringBuilder();
            for (int i=0;i<ids.length;i++){
                stringBuilder.append('?').append(',');
            }
            // Drops the trailing comma, so ids {3, 7, 9} turn "?,?,?," into "?,?,?" and the
            // statement becomes "id in (?,?,?)".
            stringBuilder.deleteCharAt(stringBuilder.length()-1);
            String sql = "delete from history where id in (" + stringBuilder + ")";
            db = helper.getWritableDatabase();
            db.execSQL(sql,ids);
        }
    }

    /**
     * Overwrites all nine data columns of the row whose id equals the id argument, not
     * historyItem's own id; id is bound last to match the trailing where id=?.
     */
    public void update(HistoryItem historyItem,int id){
        db = helper.getWritableDatabase();
        String sql = "update history set name=?,href=?,year=?,type=?,src=?,source=?,item=?,playUrl=?,header=? where id=?";
        Object[] object = {historyItem.getName(), historyItem.getHref(),historyItem.getYear(),historyItem.getType(),historyItem.getSrc(),historyItem.getSource(),historyItem.getItem(),historyItem.getPlayUrl(),historyItem.getHeader(),id};
        db.execSQL(sql,object);
    }

    /**
     * Returns the id of the first row with this name, or null when none matches.
     */
    public Integer findIdByName(String name){
        Integer id = null;
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select id from history where name=?",new String[]{name});
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Like findIdByName but builds a full HistoryItem from the first matching row, or returns
     * null. String.valueOf turns a null name into the text "null", which is then searched for.
     */
    public HistoryItem findByName(String name){
        HistoryItem historyItem = null;
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from history where name=?",new String[]{String.valueOf(name)});
        if (cursor.moveToNext()){
            historyItem = new HistoryItem();
            historyItem.setId(getIntColumn(cursor,"id"));
            historyItem.setName(getStringColumn(cursor,"name"));
            historyItem.setHref(getStringColumn(cursor,"href"));
            historyItem.setYear(getStringColumn(cursor,"year"));
            historyItem.setType(getStringColumn(cursor,"type"));
            historyItem.setSrc(getStringColumn(cursor,"src"));
            historyItem.setSource(getStringColumn(cursor,"source"));
            historyItem.setItem(getStringColumn(cursor,"item"));
            historyItem.setPlayUrl(getStringColumn(cursor,"playUrl"));
            historyItem.setHeader(getStringColumn(cursor,"header"));
        }
        cursor.close();
        return historyItem;
    }

    /**
     * The id is taken from historyItem and written explicitly alongside the nine data columns,
     * rather than left for the table to assign.
     */
    public void insert(HistoryItem historyItem){
        db = helper.getWritableDatabase();
        String sql = "insert into history (id,name,href,year,type,src,source,item,playUrl,header) values (?,?,?,?,?,?,?,?,?,?)";
        Object[] object = {historyItem.getId(), historyItem.getName(),historyItem.getHref(),historyItem.getYear(),historyItem.getType(),historyItem.getSrc(),historyItem.getSource(),historyItem.getItem(),historyItem.getPlayUrl(),historyItem.getHeader()};
        db.execSQL(sql,object);
    }

    public long count(){
        db = helper.getWritableDatabase();
        // count(*) returns one row even on an empty table, so moveToFirst needs no check before
        // getLong.
        Cursor cursor = db.rawQuery("select count(*) from history",null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }
}
