/*
 * Supports crash diagnostics with a startup-in-progress flag in a private SharedPreferences file.
 * It also chooses a log directory and shares existing logs through a chooser. Directories are
 * tried in a fixed order: a Downloads subfolder when storage permission is granted, then the app's
 * external files directory, then its internal files directory. Failures inside the guarded calls
 * fall back to false, null, a skipped file or a toast instead of propagating.
 */
package app.ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class CrashLogs {

    public static boolean isStartupInProgress(Context context) {
        try {
            // Reads the flag set by markStartupInProgress; a missing key or any failure reads as
            // false.
            return context.getSharedPreferences("diag_crash", Context.MODE_PRIVATE).getBoolean("startup_in_progress", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void markStartupInProgress(Context context) {
        try {
            // commit() writes synchronously, so on success the flag is stored before the method
            // returns.
            context.getSharedPreferences("diag_crash", Context.MODE_PRIVATE).edit().putBoolean("startup_in_progress", true).commit();
        } catch (Throwable ignored) {
        }
    }

    public static void clearStartupInProgress(Context context) {
        try {
            context.getSharedPreferences("diag_crash", Context.MODE_PRIVATE).edit().putBoolean("startup_in_progress", false).commit();
        } catch (Throwable ignored) {
        }
    }

    public static File getLogDir(Context context) {
        // Uses the same directory order as collectLogFiles, so a log written to the returned
        // folder is found again when sharing.
        File publicDir = getPublicLogDir(context);
        if (publicDir != null) {
            return publicDir;
        }
        try {
            File ext = context.getExternalFilesDir(null);
            if (ext != null) {
                return ext;
            }
        } catch (Throwable ignored) {
        }
        return context.getFilesDir();
    }

    public static File getPublicLogDir(Context context) {
        try {
            // Without permission the public folder is neither created nor returned, so callers
            // fall through to app-private directories.
            if (!hasStoragePermission(context)) {
                return null;
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "易看Pro日志");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (dir.isDirectory()) {
                return dir;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static ArrayList collectLogFiles(Context context) {
        ArrayList files = new ArrayList();
        // A LinkedHashSet drops a directory that yields the same path twice and keeps insertion
        // order, so public-folder files are listed first and none twice.
        LinkedHashSet dirs = new LinkedHashSet();
        try {
            File publicDir = getPublicLogDir(context);
            if (publicDir != null) {
                dirs.add(publicDir);
            }
        } catch (Throwable ignored) {
        }
        try {
            File ext = context.getExternalFilesDir(null);
            if (ext != null) {
                dirs.add(ext);
            }
        } catch (Throwable ignored) {
        }
        try {
            dirs.add(context.getFilesDir());
        } catch (Throwable ignored) {
        }
        for (Object dirObj : dirs) {
            File dir = (File) dirObj;
            // In each directory runtime_log.txt comes before ekan_crash.txt, and absent or
            // zero-length files are skipped.
            addIfNonEmpty(files, new File(dir, "runtime_log.txt"));
            addIfNonEmpty(files, new File(dir, "ekan_crash.txt"));
        }
        return files;
    }

    public static void shareLogs(Activity activity) {
        try {
            ArrayList files = collectLogFiles(activity);
            if (files.isEmpty()) {
                Toast.makeText(activity, "暂无可发送的日志文件", Toast.LENGTH_LONG).show();
                return;
            }
            // The authority has to match a FileProvider declared under this name; getUriForFile
            // throws for files outside its configured paths, and those files are skipped.
            String authority = activity.getPackageName() + ".fileprovider";
            ArrayList uris = new ArrayList();
            for (Object fileObj : files) {
                File file = (File) fileObj;
                try {
                    uris.add(FileProvider.getUriForFile(activity, authority, file));
                } catch (Throwable ignored) {
                }
            }
            if (uris.isEmpty()) {
                Toast.makeText(activity, "日志文件读取失败", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent;
            // A single file is sent with ACTION_SEND and one Parcelable extra, and two or more
            // files are sent with ACTION_SEND_MULTIPLE and a list.
            if (uris.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) uris.get(0));
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "易看Pro 闪退日志");
            intent.putExtra(Intent.EXTRA_TEXT, "这是易看Pro的闪退诊断日志，请发送给开发者。");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "发送闪退日志给开发者"));
        } catch (Throwable t) {
            try {
                Toast.makeText(activity, "调起分享失败：" + t.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void addIfNonEmpty(ArrayList files, File file) {
        try {
            if (file != null && file.exists() && file.length() > 0) {
                files.add(file);
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean hasStoragePermission(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API level R the public folder needs all-files access; below that the
                // WRITE_EXTERNAL_STORAGE grant decides.
                return Environment.isExternalStorageManager();
            }
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
