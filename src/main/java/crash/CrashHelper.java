/*
 * Installs a process-wide handler for uncaught exceptions. On a crash it formats a report (time,
 * device, package, thread, stack trace), saves it to a file and starts the error screen, passing
 * the report and the launcher activity's class name as extras, then kills the process. The error
 * screen reads those extras back through getErrorLog and getRestartActivity. It then calls
 * restartToActivity or restartApplication, and each of these finishes the activity and kills the
 * process after starting the next screen.
 */
package crash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The crash handler: an uncaught exception is written to the crash log (ekan_crash.txt, which
 * CrashLogs and the settings screen send) and the error screen is started with the log and the
 * activity to restart into.
 */
public final class CrashHelper {

    /** Named by the manifest; started by name so the handler does not pull the screens in. */
    public static final String ERROR_ACTIVITY = "app.activity.AppErrorActivity";
    public static final String EXTRA_LOG = "crash.log";
    public static final String EXTRA_RESTART = "crash.restart";

    private CrashHelper() {
    }

    public static void install(Application app) {
        // The earlier default handler is replaced and never called.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            String log = buildLog(app, thread, ex);
            writeLog(app, log);
            // Naming the class by string avoids a compile-time link to the error screen, but the
            // activity must still be declared in the manifest or startActivity throws.
            Intent intent = new Intent().setClassName(app, ERROR_ACTIVITY);
            intent.putExtra(EXTRA_LOG, log);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // With no launcher component, no restart extra is set, so getRestartActivity later
            // returns null.
            if (launch != null && launch.getComponent() != null) {
                intent.putExtra(EXTRA_RESTART, launch.getComponent().getClassName());
            }
            // NEW_TASK is required to start an activity from the application context; CLEAR_TASK
            // drops the crashed task's activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            app.startActivity(intent);
            // The crashed process ends once the error screen's start has been requested.
            Process.killProcess(Process.myPid());
        });
    }

    public static String buildLog(Context context, Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        // Locale.US keeps the date digits ASCII on any device locale. printStackTrace writes the
        // cause chain too, after the blank line.
        return "时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + "\n设备: " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + ")"
                + "\n包名: " + context.getPackageName()
                + "\n线程: " + thread.getName()
                + "\n\n" + trace;
    }

    public static void writeLog(Context context, String log) {
        // Where the settings screen and the launch prompt both look: the app's external files dir, else internal.
        File dir = context.getExternalFilesDir(null);
        // Each crash overwrites the file, so only the latest report is kept. Any failure is
        // swallowed because this runs inside the crash handler.
        try (FileWriter writer = new FileWriter(new File(dir != null ? dir : context.getFilesDir(), "ekan_crash.txt"))) {
            writer.write(log);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The activity argument is not used; returns null when the intent carries no log.
     */
    public static String getErrorLog(Activity activity, Intent intent) {
        return intent.getStringExtra(EXTRA_LOG);
    }

    public static Class<?> getRestartActivity(Intent intent) {
        String name = intent.getStringExtra(EXTRA_RESTART);
        if (name == null) {
            return null;
        }
        try {
            // An unknown class name gives null, the same as a missing extra.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static void restartToActivity(Activity activity, Intent intent) {
        // The flags are added to the caller's own intent object, which is changed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.finish();
        activity.startActivity(intent);
        Process.killProcess(Process.myPid());
    }

    public static void restartApplication(Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch != null) {
            restartToActivity(activity, launch);
        } else {
            activity.finish();
            Process.killProcess(Process.myPid());
        }
    }
}
