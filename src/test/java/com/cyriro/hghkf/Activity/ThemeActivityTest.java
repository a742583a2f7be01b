/*
 * Robolectric tests for the theme screen. Picking a theme from its list, or toggling the colourful
 * option, writes to the "themes" preferences and sets needRestart, and a later screen reads the
 * picked theme back. The night-mode test changes the UI mode through its confirmation dialog and
 * then leaves the screen, and it expects destroying the screen to exit with status 0. A temporary
 * SecurityManager turns that exit into an exception so the status and the next started screen can
 * be checked. Static state the test changes (AppCompat's delegate registry, the security manager
 * and the default night mode) is reset afterwards.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import app.activity.AppHomeActivity;
import app.activity.AppSettingActivity;
import app.activity.AppThemeActivity;
import app.prefs.XmlPreferences;

import com.wbtrans.usapp.omni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    @Test
    public void pickedThemeIsStoredAndUsedByTheNextScreen() {
        // setup() runs create, start and resume, so the theme list is built before any of its rows
        // is clicked.
        ThemeActivity a = Robolectric.buildActivity(AppThemeActivity.class).setup().get();
        // Row index 2 is clicked through its inner clickable layout, and the stored value equals
        // that index.
        a.themeListLayout.getChildAt(2).findViewById(R.id.item_theme_linearlayout_onclick).performClick();
        assertEquals(2, XmlPreferences.open(a, "themes").getInt("theme", 0));
        assertTrue(a.needRestart);
        // A freshly built settings screen reads theme from the same preferences, so it already
        // sees 2.
        assertEquals(2, Robolectric.buildActivity(AppSettingActivity.class).setup().get().theme);
        a.needRestart = false; // its onDestroy would end the process
    }

    @Test
    public void colourfulToggledBackNeedsNoRestart() {
        ThemeActivity a = Robolectric.buildActivity(AppThemeActivity.class).setup().get();
        TextView colorful = a.findViewById(R.id.item_colorful_textview);
        // The first click turns colorful to false and marks a restart as needed; the second click
        // returns to the starting value, which clears needRestart again.
        colorful.performClick();
        assertFalse(XmlPreferences.open(a, "themes").getBoolean("colorful", true));
        assertTrue(a.needRestart);
        colorful.performClick();
        assertFalse(a.needRestart);
    }

    @SuppressWarnings("removal")
    @Test
    public void nightModeCycledKeepsTheScreenAndLeavingItRestartsHome() throws Exception {
        // Screens of earlier tests are still registered with AppCompat, which would recreate them too.
        java.lang.reflect.Field active = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is private, so setAccessible is needed; clearing the static collection drops
        // activities left behind by earlier tests in the same JVM.
        active.setAccessible(true);
        ((java.util.Collection<?>) active.get(null)).clear();
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is emptied so everything else the test does stays allowed; only
        // checkExit changes, turning System.exit into a SecurityException that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ActivityController<AppThemeActivity> screen = Robolectric.buildActivity(AppThemeActivity.class).setup();
            ThemeActivity a = screen.get();
            a.themeListLayout.getChildAt(2).findViewById(R.id.item_theme_linearlayout_onclick).performClick();
            TextView mode = a.findViewById(R.id.item_theme_ui_mode);
            mode.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("深色模式", XmlPreferences.open(a, "themes").getString("uiMode", ""));
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // Changing the night mode leaves this screen in place: it is not destroyed and no
            // other activity was started.
            assertFalse(a.isDestroyed());
            assertNull(shadowOf(a).getNextStartedActivity());

            a.findViewById(R.id.back).performClick();
            try {
                // needRestart is still true from the theme click above, so destroying the screen
                // reaches the exit.
                screen.pause().stop().destroy();
                fail("the process should end");
            } catch (SecurityException expected) {
                assertEquals("exit 0", expected.getMessage());
            }
            // Leaving the screen also started the home screen, which the shadow recorded.
            assertEquals(AppHomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restoring these in finally means a failed assertion cannot leave the exit-blocking
            // manager or the night mode in place for later tests.
            System.setSecurityManager(previous);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
