/*
 * Checks the application object created from the manifest, its static instance and uid, and that
 * acquiring and releasing a loader toggles whether finishing is blocked.
 */
package com.cyriro.hghkf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void manifestApplicationStartsWithItsUid() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof APPApplication);
        assertSame(app, APPApplication.getInstance());
        // uid is filled in at start; only its length of 32 characters is checked.
        assertEquals(32, APPApplication.uid.length());
    }

    @Test
    public void finishIsBlockedOnlyWhileALoaderIsHeld() {
        assertFalse(APPApplication.isFinishBlocked());
        // Finishing stays blocked from acquireLoader until the matching releaseLoader, so the two
        // calls must be paired.
        APPApplication.acquireLoader();
        assertTrue(APPApplication.isFinishBlocked());
        APPApplication.releaseLoader();
        assertFalse(APPApplication.isFinishBlocked());
    }
}
