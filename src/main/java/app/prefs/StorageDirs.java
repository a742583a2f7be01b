/*
 * Resolves the app's storage locations and moves data between the private external directory and a
 * public Documents copy. Every private location hangs off getExternalDataDir, so the preferences
 * and database directories always sit inside it. Some getters pick a public directory over a
 * private one through hasStorageAccess. migrateLegacyData pairs a persisted unlock flag with an
 * installed-package check to decide whether private data may be backed up publicly, or whether
 * public data is copied in. isDataStale reads the same public-or-private choice to flag data
 * untouched for a week.
 */
package app.prefs;

import app.ads.FileUtils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

public class StorageDirs {

    // ═══════════════════════════════════════════════════════
    //  1) 核心数据目录（应用私有外部目录 .ek_data）
    // ═══════════════════════════════════════════════════════
    public static File getExternalDataDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, so the same-named
        // folder under internal storage is used instead.
        File dir = context.getExternalFilesDir(".ek_data");
        if (dir == null) dir = new File(context.getFilesDir(), ".ek_data");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    // ═══════════════════════════════════════════════════════
    //  2) SharedPreferences 目录（外部数据目录下 .shared_prefs）
    // ═══════════════════════════════════════════════════════
    public static File getSharedPrefsDir(Context context) {
        File dataDir = getExternalDataDir(context);
        File dir = new File(dataDir, ".shared_prefs");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    // ═══════════════════════════════════════════════════════
    //  3) 数据库目录（外部数据目录下 .database）
    // ═══════════════════════════════════════════════════════
    public static File getDatabaseDir(Context context) {
        File dataDir = getExternalDataDir(context);
        File dir = new File(dataDir, ".database");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    // ═══════════════════════════════════════════════════════
    //  4) 二维码保存目录
    // ═══════════════════════════════════════════════════════
    public static File getQrDir(Context context) {
        // The returned path is not created here; callers must make it before writing.
        if (hasStorageAccess(context)) {
            return new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "订阅二维码"
            );
        }
        return new File(getExternalDataDir(context), "订阅二维码");
    }

    // ═══════════════════════════════════════════════════════
    //  5) 下载根目录（应用专属 + 公共探测）
    // ═══════════════════════════════════════════════════════
    public static File getDownloadDir(Context context) {
        // The download folder is not created here either.
        File appDir = context.getExternalFilesDir("下载");
        if (appDir == null) appDir = new File(context.getFilesDir(), "下载");
        if (hasStorageAccess(context)) {
            File publicDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    ".EkanPro下载(MT管理器可见)"
            );
            // The public folder wins only if it already exists and holds at least one entry. An
            // empty or unlistable folder gives the app-specific directory.
            if (publicDir.exists()) {
                File[] files = publicDir.listFiles();
                if (files != null && files.length > 0) {
                    return publicDir;
                }
            }
        }
        return appDir;
    }

    // ═══════════════════════════════════════════════════════
    //  6) 遗留数据迁移（公共目录→私有目录）已带解锁判断
    // ═══════════════════════════════════════════════════════
    public static void migrateLegacyData(Application app) {
        // Without storage access neither migration nor backup runs. On API 30 and above this check
        // always passes.
        if (!hasStorageAccess(app)) return;

        File srcDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                ".ek_data"
        );
        File dstDir = app.getExternalFilesDir(".ek_data");
        if (dstDir == null) return;

        File[] srcFiles = srcDir.listFiles();
        File[] dstFiles = dstDir.listFiles();
        boolean hasSrc = srcFiles != null && srcFiles.length > 0;
        boolean hasDst = dstFiles != null && dstFiles.length > 0;

        // The unlock flag persists across launches, so once set, the package check below is
        // skipped for good.
        SharedPreferences prefs = app.getSharedPreferences("migration", Context.MODE_PRIVATE);
        boolean unlocked = prefs.getBoolean("backup_unlocked", false);

        if (!unlocked) {
            boolean conflicting = hasConflictingApp(app);
            // Unlocks when no listed package is installed. It also unlocks when one is installed,
            // provided the device is below API 30 or holds all-files access and the public copy is
            // empty.
            if (!conflicting || ((Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager()) && !hasSrc)) {
                prefs.edit().putBoolean("backup_unlocked", true).apply();
                unlocked = true;
            }
        }

        // 没有任何文件需要处理 → 直接返回
        if (!hasSrc && !hasDst) return;

        // A non-empty private directory is treated as the source of truth. It is copied out to the
        // public folder on a background thread, and only once unlocked, never the other way.
        if (hasDst) {
            // 私有目录已有文件 → 备份到公共目录（解锁后）
            if (unlocked) {
                new Thread(() -> copyFiles(dstDir, srcDir)).start();
            }
            return;
        }

        // 私有目录为空，从公共目录迁入
        boolean copied = FileUtils.copyWithShell(srcDir, dstDir);
        File[] afterFiles = dstDir.listFiles();
        if (copied && afterFiles != null && afterFiles.length > 0) {
            prefs.edit().putBoolean("backup_unlocked", true).apply();
        }
    }

    // ═══════════════════════════════════════════════════════
    //  工具方法
    // ═══════════════════════════════════════════════════════
    public static boolean hasStorageAccess(Context context) {
        // API 30 (R) and above report access without checking any permission. Below that,
        // WRITE_EXTERNAL_STORAGE must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Packages checked by hasConflictingApp.
     */
    public static final String[] conflictPackages = {
            "com.cyriro.hghkf",
            "com.cnhsqk.md.game",
            "com.wbtrans.usapp.omni"
    };

    public static boolean hasConflictingApp(Context context) {
        String selfPkg = context.getPackageName();
        for (String pkg : conflictPackages) {
            // The app's own package name is skipped, so installing this app alone never counts as
            // a conflict.
            if (!pkg.equals(selfPkg) && isPackageInstalled(context, pkg)) return true;
        }
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that becomes false.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDataStale(Context context) {
        long lastModified = 0;
        // Checks the same directory the app would be using: the private one without storage
        // access, otherwise the public Documents copy.
        if (!hasStorageAccess(context)) {
            File localDir = getExternalDataDir(context);
            if (localDir.exists()) lastModified = localDir.lastModified();
        } else {
            File pubDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS), ".ek_data");
            if (pubDir.exists()) lastModified = pubDir.lastModified();
        }
        // lastModified stays 0 when the folder is missing, and that counts as not stale. The limit
        // is 7 days, which is 604,800,000 ms.
        if (lastModified == 0) return false;
        return System.currentTimeMillis() - lastModified > 7L * 24 * 60 * 60 * 1000;
    }

    public static void copyFiles(File srcDir, File dstDir) {
        FileUtils.copyWithShell(srcDir, dstDir);
    }
}
