package app.startup;

import DorveLix.ServerConfig;
import android.app.Application;
import android.content.Context;
import app.prefs.XmlPreferences;
import com.cyriro.hghkf.APPApplication;

import app.prefs.StorageDirs;

/**
 * Starts, once per process, what the program needs before its screens: called by APPApplication
 * at process start and by every activity's onCreate through initSdks.
 */
public final class AppInitializer {

    private static boolean started;
    private static boolean sdksReady;

    private AppInitializer() {
    }

    /** Process start: what nothing else starts. */
    public static synchronized void start(Application app) {
        if (started) {
            return;
        }
        started = true;
        StorageDirs.migrateLegacyData(app);
        // The server list, and the server picked in Settings (it takes effect at the next start).
        ServerConfig.fetchServers();
        APPApplication.serverIndex = XmlPreferences.open(app, "setting").getInt("server", 0);
        // The day/night mode picked in ThemeActivity (stored as its label) holds from each start.
        String uiMode = XmlPreferences.open(app, "themes").getString("uiMode", "跟随系统");
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode("深色模式".equals(uiMode) ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : "浅色模式".equals(uiMode) ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        com.cyriro.hghkf.LocalServer.DanmuApiServer.startServer();
        com.cyriro.hghkf.LocalServer.JarProxyServer.startServer(app);
    }

    /** The SDKs that the screens use; safe to call from every onCreate. */
    public static synchronized void initSdks(Context context) {
        if (sdksReady) {
            return;
        }
        sdksReady = true;
    }
}
