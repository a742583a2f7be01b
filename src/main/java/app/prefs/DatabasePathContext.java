/*
 * Wraps a Context so that database files resolve under the database directory from StorageDirs
 * instead of the default location, creating that directory and an empty file first.
 */
package app.prefs;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.IOException;

public class DatabasePathContext extends ContextWrapper {

    public Context context;

    public DatabasePathContext(Context base) {
        super(base);
        this.context = base;
    }

    @Override
    public File getDatabasePath(String name) {
        try {
            File dir = StorageDirs.getDatabaseDir(context);
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, name);
            if (!file.exists()) file.createNewFile();
            return file;
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return super.getDatabasePath(name);
        }
    }
}
