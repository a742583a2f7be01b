package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The schema version given here is 12. Android calls onUpgrade on existing files with their
     * stored version, but fresh installs go straight to onCreate, so onCreate must already
     * describe the newest schema.
     */
    public DatabaseHelper(Context context) {
        super(context, "database.db", null, 12);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeVersions(db, oldVersion, newVersion);
    }

    public final boolean columnExists(SQLiteDatabase db, String table, String column) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex("name");
                if (nameIndex >= 0) {
                    while (cursor.moveToNext()) {
                        if (column.equals(cursor.getString(nameIndex))) {
                            exists = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Makes a migration step repeatable: a database at version 10 runs steps 10 and 11, which both
     * add history.type, and the second call finds the column and skips the alter.
     */
    public final void addColumnIfMissing(SQLiteDatabase db, String table, String column, String definition) {
        if (!columnExists(db, table, column)) {
            db.execSQL("alter table " + table + " add column " + column + " " + definition);
        }
    }

    /**
     * Each call handles only the step for oldVersion, then recurses while oldVersion + 1 is below
     * newVersion. For example, going from 9 to 12 runs steps 9, 10 and 11 and stops at 12.
     * Versions with no matching branch simply pass on to the next step.
     */
    public void upgradeVersions(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 7) {
            db.execSQL("create table if not exists flit (id integer primary key,name text,fromTime integer,toTime integer)");
        }
        if (oldVersion == 8) {
            db.execSQL("create table if not exists enshrine_folder (id integer primary key autoincrement,folderName text,description text,createTime integer)");
            db.execSQL("create table if not exists enshrine_folder_relation (id integer primary key autoincrement,enshrineId integer,folderId integer,addTime integer)");
        }
        if (oldVersion == 9) {
            // A database that went through step 8 already has description from that create
            // statement, so this check skips an alter that would fail on a duplicate column.
            if (!columnExists(db, "enshrine_folder", "description")) {
                db.execSQL("alter table enshrine_folder add column description text");
            }
        }
        if (oldVersion == 10) {
            // 添加 type 字段到 history 和 enshrine 表
            addColumnIfMissing(db, "history", "type", "text default ''");
            addColumnIfMissing(db, "enshrine", "type", "text default ''");
        }
        if (oldVersion == 11) {
            // 为 history 和 enshrine 表补齐 type、playUrl、header 字段
            addColumnIfMissing(db, "history", "type", "text default ''");
            addColumnIfMissing(db, "history", "playUrl", "text");
            addColumnIfMissing(db, "history", "header", "text");
            addColumnIfMissing(db, "enshrine", "type", "text default ''");
            addColumnIfMissing(db, "enshrine", "playUrl", "text");
            addColumnIfMissing(db, "enshrine", "header", "text");
        }
        // 逐个版本继续升级，直到目标版本
        int targetVersion = oldVersion + 1;
        if (targetVersion < newVersion) {
            onUpgrade(db, targetVersion, newVersion);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table history (id integer primary key,name text,href text,year text,type text,src text,source text,item text,playUrl text,header text)");
        db.execSQL("create table enshrine (id integer primary key,name text,href text,year text,type text,src text,source text,item text,playUrl text,header text)");
        db.execSQL("create table search (id integer primary key,info text)");
        db.execSQL("create table local (id integer primary key,name text,source text,item text)");
        db.execSQL("create table player (id integer primary key,label text,position integer)");
        db.execSQL("create table skip (id integer primary key,name text,time integer)");
        db.execSQL("create table jump (id integer primary key,name text,time integer)");
        db.execSQL("create table flit (id integer primary key,name text,fromTime integer,toTime integer)");
        db.execSQL("create table enshrine_folder (id integer primary key autoincrement,folderName text,description text,createTime integer)");
        db.execSQL("create table enshrine_folder_relation (id integer primary key autoincrement,enshrineId integer,folderId integer,addTime integer)");
    }
}
