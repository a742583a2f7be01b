/*
 * Reads and writes the flit table through its own DatabaseHelper, storing the writable database in
 * db on every call. insert stores whatever id the Flit carries, and findMaxId reports the highest
 * stored id. The find methods return null when no row matches the name.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FlitDao {

	public final DatabaseHelper dbHelper;
	public SQLiteDatabase db;

	public FlitDao(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	// 查询 flit 表中的最大 id，无记录时为 0
	public int findMaxId() {
		db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select max(id) from flit", null);
		int max = 0;
		while (cursor.moveToNext()) {
			max = cursor.getInt(0);
			// max(id) yields a single row, so only the first one is read.
			break;
		}
		cursor.close();
		return max;
	}
	
	public void update(Flit flit) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("update flit set name=?,fromTime=?,toTime=? where id=?",
				new Object[] { flit.getName(), flit.getFromTime(),flit.getToTime(),flit.getId() });
	}
	
	// 按名称查询 id，不存在时返回 null
	public Integer findIdByName(String name) {
		db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select id from flit where name=?",
				new String[] { name });
		Integer id = null;
		while (cursor.moveToNext()) {
			id = cursor.getInt(0);
			// If several rows share the name, the first returned id wins.
			break;
		}
		cursor.close();
		return id;
	}
	
	public Flit findByName(String name) {
		db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from flit where name=?",
				new String[] { String.valueOf(name) });
		Flit flit = null;
		// Only the first matching row is mapped; columns are looked up by name, so column order
		// does not matter.
		if(cursor.moveToNext()) {
			flit=new Flit();
			flit.setId(cursor.getInt(cursor.getColumnIndex("id")));
			flit.setName(cursor.getString(cursor.getColumnIndex("name")));
			// A NULL column stays null instead of becoming 0L, which keeps "unset" distinct from
			// time zero.
			flit.setFromTime(cursor.isNull(cursor.getColumnIndex("fromTime")) ? null : cursor.getLong(cursor.getColumnIndex("fromTime")));
			flit.setToTime(cursor.isNull(cursor.getColumnIndex("toTime")) ? null : cursor.getLong(cursor.getColumnIndex("toTime")));
		}
		cursor.close();
		return flit;
	}
	
	public void insert(Flit flit) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("insert into flit (id,name,fromTime,toTime) values (?,?,?,?)",
				new Object[] { flit.getId(), flit.getName(),flit.getFromTime(),flit.getToTime() });
	}
	
	public void deleteAll() {
		db = dbHelper.getWritableDatabase();
		// Removes every row; findMaxId then returns 0.
		db.execSQL("delete from flit");
	}
	
}
