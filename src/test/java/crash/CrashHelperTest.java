/*
 * Covers the crash path in two tests. The first calls the installed default uncaught handler and
 * checks several results: it starts AppErrorActivity with the log and the launcher class as
 * extras, it kills the process, and it leaves a crash file that CrashLogs lists. The second drives
 * AppErrorActivity itself. Sharing sends the log as ACTION_SEND text, clearing data deletes the
 * download folder and data directory and exits with status 1, and restarting opens the launcher
 * and finishes the screen.
 */
package crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import app.activity.AppErrorActivity;
import app.ads.CrashLogs;
import app.prefs.StorageDirs;

import com.wbtrans.usapp.omni.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrashHelperTest {

    @Test
    public void uncaughtExceptionIsLoggedAndOpensTheErrorScreen() {
        // APPApplication.onCreate installed the handler.
        Application app = RuntimeEnvironment.getApplication();
        // Invoking the handler directly runs it on this thread, so its effects can be checked
        // right after it returns.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("app.activity.AppErrorActivity", started.getComponent().getClassName());
        assertTrue(started.getStringExtra(CrashHelper.EXTRA_LOG).contains("IllegalStateException: boom"));
        // the launcher activity is where the error screen restarts into
        assertEquals("app.activity.AppFirstActivity", started.getStringExtra(CrashHelper.EXTRA_RESTART));
        // Robolectric's ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // the crash prompt and Settings share this file
        ArrayList files = CrashLogs.collectLogFiles(app);
        // The crash file is expected first in the collected list.
        assertEquals("ekan_crash.txt", ((File) files.get(0)).getName());
    }

    @Test
    public void theErrorScreenSharesTheLogClearsAllDataAndRestarts() throws Exception {
        Intent crash = new Intent().putExtra(CrashHelper.EXTRA_LOG, "the log")
                .putExtra(CrashHelper.EXTRA_RESTART, "app.activity.AppFirstActivity");
        AppErrorActivity screen = Robolectric.buildActivity(AppErrorActivity.class, crash).setup().get();

        screen.findViewById(R.id.action_bar_shared).performClick();
        // The share action starts a chooser, and the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("the log", send.getStringExtra(Intent.EXTRA_TEXT));

        // Clear all data deletes the app's folders and downloads, then ends the process.
        File downloads = StorageDirs.getDownloadDir(screen);
        // The file gives the delete step something visible to remove.
        assertTrue(new File(downloads, "a.mp4").createNewFile());
        // This click only opens a confirmation dialog; deletion starts from its positive button
        // below.
        screen.findViewById(R.id.error_activity_clear_sddata).performClick();
        // When the clear step calls System.exit, checkExit throws "exit 1". That exception escapes
        // uncaught, so the replacement handler records its message and releases the latch,
        // whichever thread the exit runs on.
        CountDownLatch ended = new CountDownLatch(1);
        String[] exit = new String[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager previous = System.getSecurityManager();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { exit[0] = e.getMessage(); ended.countDown(); });
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exit is blocked.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Waits up to 10 s for the exit attempt.
            assertTrue(ended.await(10, TimeUnit.SECONDS));
        } finally {
            // Restored in finally so later tests see the real handler and security manager.
            System.setSecurityManager(previous);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("exit 1", exit[0]);
        assertFalse(downloads.exists());
        assertFalse(screen.getDataDir().exists());

        // After clearing, the restart button must still open the launcher and finish this screen.
        screen.findViewById(R.id.error_activity_restart).performClick();
        assertEquals("app.activity.AppFirstActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
