package crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import app.ads.CrashLogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashHelperTest {

    @Test
    public void uncaughtExceptionIsLoggedAndOpensTheErrorScreen() {
        // APPApplication.onCreate installed the handler.
        Application app = RuntimeEnvironment.getApplication();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("app.activity.AppErrorActivity", started.getComponent().getClassName());
        assertTrue(started.getStringExtra(CrashHelper.EXTRA_LOG).contains("IllegalStateException: boom"));
        // the launcher activity is where the error screen restarts into
        assertEquals("app.activity.AppFirstActivity", started.getStringExtra(CrashHelper.EXTRA_RESTART));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // the crash prompt and Settings share this file
        ArrayList files = CrashLogs.collectLogFiles(app);
        assertEquals("ekan_crash.txt", ((File) files.get(0)).getName());
    }
}
