/*
 * Maintains the enshrine_folder_relation table, which links saved items (enshrineId) to folders
 * (folderId) and stamps each link with addTime. Each method first stores the writable database in
 * the shared db field, and addIfAbsent and addAllToFolder reuse isInFolder as their membership
 * check. replaceFolders and addAllToFolder wrap their writes in a transaction, so a failure inside
 * them leaves the table unchanged.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class EnshrineFolderDao {
	
	public final DatabaseHelper dbHelper;
	public SQLiteDatabase db;

	public EnshrineFolderDao(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * True when the item is linked to at least one folder; only the first row is needed.
	 */
	public boolean isEnshrined(int enshrineId) {
		db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select id from enshrine_folder_relation where enshrineId=?",
				new String[]{String.valueOf(enshrineId)});
		boolean result = cursor.moveToNext();
		cursor.close();
		return result;
	}

	public boolean isInFolder(int enshrineId, int folderId) {
		db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select id from enshrine_folder_relation where enshrineId=? and folderId=?",
				new String[]{String.valueOf(enshrineId), String.valueOf(folderId)});
		boolean result = cursor.moveToNext();
		cursor.close();
		return result;
	}

	/**
	 * Leaves the item in exactly the given folder. The delete and the insert either commit
	 * together or both roll back if an exception skips setTransactionSuccessful.
	 */
	public void replaceFolders(int enshrineId, int folderId) {
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from enshrine_folder_relation where enshrineId=?",
					new Integer[]{enshrineId});
			db.execSQL("insert into enshrine_folder_relation (enshrineId,folderId,addTime) values (?,?,?)",
					new Object[]{enshrineId, folderId, System.currentTimeMillis()});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteByEnshrine(int enshrineId) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("delete from enshrine_folder_relation where enshrineId=?",
				new Integer[]{enshrineId});
	}

	public void deleteByFolder(int folderId) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("delete from enshrine_folder_relation where folderId=?",
				new Integer[]{folderId});
	}

	public void deleteRelation(int enshrineId, int folderId) {
		db = dbHelper.getWritableDatabase();
		db.execSQL("delete from enshrine_folder_relation where enshrineId=? and folderId=?",
				new Integer[]{enshrineId, folderId});
	}

	public int countByFolder(int folderId) {
		db = dbHelper.getWritableDatabase();
		// count(*) always returns one row, so the zero default applies only if the cursor is
		// unexpectedly empty.
		Cursor cursor = db.rawQuery("select count(*) from enshrine_folder_relation where folderId=?",
				new String[]{String.valueOf(folderId)});
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	public ArrayList getEnshrineIdsByFolder(int folderId) {
		ArrayList ids = new ArrayList();
		db = dbHelper.getWritableDatabase();
		// Newest links come first; the raw list holds boxed Integer ids.
		Cursor cursor = db.rawQuery(
				"select enshrineId from enshrine_folder_relation where folderId=? order by addTime desc",
				new String[]{String.valueOf(folderId)});
		while (cursor.moveToNext()) {
			ids.add(Integer.valueOf(cursor.getInt(0)));
		}
		cursor.close();
		return ids;
	}

	public void addIfAbsent(int enshrineId, int folderId) {
		// A link that already exists is left alone, so its original addTime is kept.
		if (!isInFolder(enshrineId, folderId)) {
			db = dbHelper.getWritableDatabase();
			db.execSQL("insert into enshrine_folder_relation (enshrineId,folderId,addTime) values (?,?,?)",
					new Object[]{enshrineId, folderId, System.currentTimeMillis()});
		}
	}

	public void addAllToFolder(ArrayList enshrineIds, int folderId) {
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Elements must be Integer. Another type throws ClassCastException and a null throws
			// on unboxing, and either way the transaction rolls back every insert made so far.
			for (Integer id : (ArrayList<Integer>) enshrineIds) {
				if (!isInFolder(id, folderId)) {
					db.execSQL("insert into enshrine_folder_relation (enshrineId,folderId,addTime) values (?,?,?)",
							new Object[]{id, folderId, System.currentTimeMillis()});
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
