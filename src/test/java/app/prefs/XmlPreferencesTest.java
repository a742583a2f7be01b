package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlPreferencesTest {

    @Test
    public void committedValuesAreReadBackAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        String odd = "a<b>&\"c\"\n\u0001 é+%";
        assertTrue(XmlPreferences.open(app, "setting").edit()
                .putString("downloadPath", odd).putInt("theme", 3).putBoolean("insert", false)
                .putLong("time", 1L << 40).putFloat("speed", 1.5f)
                .putStringSet("tags", new HashSet<>(Arrays.asList("x y", "<z>"))).commit());
        assertTrue(new File(StorageDirs.getSharedPrefsDir(app), "setting.xml").exists());

        SharedPreferences fresh = new XmlPreferences(app, "setting");
        assertEquals(odd, fresh.getString("downloadPath", null));
        assertEquals(new HashSet<>(Arrays.asList("x y", "<z>")), fresh.getStringSet("tags", null));

        XmlPreferences.cache.clear();
        app.onCreate();
        SharedPreferences restarted = XmlPreferences.open(app, "setting");
        assertEquals(3, restarted.getInt("theme", 0));
        assertFalse(restarted.getBoolean("insert", true));
        assertEquals(1L << 40, restarted.getLong("time", 0));
        assertEquals(1.5f, restarted.getFloat("speed", 0), 0f);
        assertEquals(6, restarted.getAll().size());
    }

    @Test
    public void applyWritesInTheBackgroundAndRemoveDropsTheKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = XmlPreferences.open(app, "themes");
        prefs.edit().putInt("theme", 2).putString("gone", "x").commit();
        prefs.edit().remove("gone").apply();
        assertFalse(prefs.contains("gone"));
        XmlPrefsEditor.writeExecutor.submit(() -> { }).get();

        SharedPreferences fresh = new XmlPreferences(app, "themes");
        assertEquals(2, fresh.getInt("theme", 0));
        assertFalse(fresh.contains("gone"));
    }

    @Test
    public void aDamagedFileReadsAsEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (FileWriter w = new FileWriter(new File(StorageDirs.getSharedPrefsDir(app), "broken.xml"))) {
            w.write("<map><int name=");
        }
        SharedPreferences prefs = new XmlPreferences(app, "broken");
        assertTrue(prefs.getAll().isEmpty());
        assertEquals("d", prefs.getString("k", "d"));
    }
}
