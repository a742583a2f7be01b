package app.startup;

import android.app.Application;
import android.content.Context;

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
