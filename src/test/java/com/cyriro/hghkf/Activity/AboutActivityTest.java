/*
 * Drives the agreement screen through both of its buttons under Robolectric. Agreeing stores
 * showAbout as false and finishes the screen. Disagreeing keeps showAbout true, starts the home
 * launcher, kills the process and then calls System.exit, which the test turns into an exception
 * so the JVM survives.
 */
package com.cyriro.hghkf.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.widget.TextView;

import app.activity.AppAboutActivity;

import com.wbtrans.usapp.omni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void agreeingClosesTheAgreement() {
        AppAboutActivity about = Robolectric.buildActivity(AppAboutActivity.class).setup().get();
        // the agreement text comes from the asset
        assertTrue(((TextView) about.findViewById(R.id.about_textview)).getText().length() > 0);
        about.findViewById(R.id.activity_about_agree).performClick();
        // The default is true, so only a stored false passes.
        assertFalse(about.getSharedPreferences("setting", 0).getBoolean("showAbout", true));
        assertTrue(about.isFinishing());
    }

    @SuppressWarnings("removal")
    @Test
    public void disagreeingLeavesForTheLauncherAndEndsTheProcess() {
        AppAboutActivity about = Robolectric.buildActivity(AppAboutActivity.class).setup().get();
        SecurityManager previous = System.getSecurityManager();
        // Exit checks throw instead of ending the test JVM, and every other permission check is
        // let through, including the one that restores the previous manager below.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            about.findViewById(R.id.activity_about_disagree).performClick();
            fail("the process should end");
        } catch (IllegalStateException expected) { // android:onClick wraps what the handler throws
            // The message is two causes deep: the IllegalStateException wraps the reflective
            // invocation's exception, which wraps the SecurityException; status 0 shows the
            // handler exits normally.
            assertEquals("exit 0", expected.getCause().getCause().getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The exit threw, so everything checked from here on must have happened before the handler
        // reached System.exit.
        SharedPreferences setting = about.getSharedPreferences("setting", 0);
        // The default is false, so this passes only if true is actually stored.
        assertTrue(setting.getBoolean("showAbout", false));
        Intent home = shadowOf(about).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
