/*
 * Walks the start-up screen through its branches under Robolectric, with shared storage present. A
 * first start wipes leftover cache data, shows a consent dialog whose agree button only works with
 * the box ticked, asks for the notification permission with request code 2, and then starts Home;
 * a later start goes straight to Home. An unfinished earlier start offers a crash log first. An
 * older package installed alongside triggers a migration prompt that opens the all-files access
 * settings.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.activity.AppFirstActivity;
import app.activity.AppHomeActivity;
import app.ads.CrashLogs;

import com.wbtrans.usapp.omni.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceHasSharedStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertStartsHome(AppFirstActivity activity) {
        // Idles first so anything posted to the main thread has run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartAsksConsentThenGoesHomeAndASecondStartGoesStraightOn() throws Exception {
        File stale = new File(app.getCacheDir(), "stale");
        assertTrue(stale.createNewFile());
        File kept = new File(app.getDataDir(), "shared_prefs/kept.xml");
        // The non-short-circuit | always runs createNewFile, even when mkdirs reports that the
        // folder already existed.
        assertTrue(kept.getParentFile().mkdirs() | kept.createNewFile());
        AppFirstActivity first = Robolectric.buildActivity(AppFirstActivity.class).setup().get();
        // data of an earlier version is wiped once; what the kept folders hold stays
        assertFalse(stale.exists());
        assertTrue(kept.exists());

        AlertDialog consent = latestDialog();
        assertTrue(consent.isShowing());
        Button agree = consent.getButton(DialogInterface.BUTTON_POSITIVE);
        // Agree follows the checkbox both ways: it is clickable only while the box is ticked.
        assertFalse(agree.isClickable());
        CheckBox box = consent.findViewById(R.id.checkbox);
        box.setChecked(true);
        assertTrue(agree.isClickable());
        box.setChecked(false);
        assertFalse(agree.isClickable());
        box.setChecked(true);
        agree.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Android 13+: the notification permission is asked once; the answer does not block
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        first.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertStartsHome(first);

        // Without this, the next start would see an unfinished start and show the crash prompt
        // instead.
        CrashLogs.clearStartupInProgress(app); // as Home does once it is up
        // mkdirs returning true shows the first start removed the cache folder itself, not just
        // its files.
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        AppFirstActivity second = Robolectric.buildActivity(AppFirstActivity.class).setup().get();
        // The latest dialog is still the consent from the first start, so the second start showed
        // none.
        assertSame(consent, latestDialog());
        // The wipe happened only once, so the recreated file survives.
        assertTrue(stale.exists());
        assertStartsHome(second);
    }

    @Test
    public void startAfterAnUnfinishedOneOffersTheCrashLog() {
        // Marks a start as begun without clearing it, as a crash would leave it.
        CrashLogs.markStartupInProgress(app);
        Robolectric.buildActivity(AppFirstActivity.class).setup();
        AlertDialog prompt = latestDialog();
        // alertTitle is the AlertDialog's own title view.
        assertEquals("检测到上次闪退", ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());

        // skipping goes on with the normal start: the consent dialog
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog consent = latestDialog();
        assertNotSame(prompt, consent);
        assertTrue(consent.findViewById(R.id.checkbox) instanceof CheckBox);
    }

    @Test
    public void leavingAtTheConsentDialogIsNoCrashAtTheNextStart() {
        Robolectric.buildActivity(AppFirstActivity.class).setup();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second start after leaving at consent shows consent again rather than the crash
        // prompt, so leaving cleared the unfinished-start mark.
        Robolectric.buildActivity(AppFirstActivity.class).setup();
        assertTrue(latestDialog().findViewById(R.id.checkbox) instanceof CheckBox);
    }

    @Test
    public void anOlderVersionInstalledAndNoDataHereOffersTheAllFilesAccessSettings() {
        // J04; no all-files access yet (Robolectric's app ops allow everything)
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        PackageInfo older = new PackageInfo();
        // Only the package name is set, which is enough for the package manager to report the
        // package as installed.
        older.packageName = "com.cyriro.hghkf";
        shadowOf(app.getPackageManager()).installPackage(older);
        app.getSharedPreferences("setting", 0).edit().putBoolean("firstRun", false).commit();
        AppFirstActivity first = Robolectric.buildActivity(AppFirstActivity.class).setup().get();
        AlertDialog prompt = latestDialog();
        assertEquals("旧版数据迁移", ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(first).getNextStartedActivityForResult();
        // The settings screen is opened with request code 3, through an all-files access intent
        // scoped to this app by a package: Uri.
        assertEquals(3, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
    }
}
