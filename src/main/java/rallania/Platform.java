/*
 * Holds one process-wide Platform, chosen once when the class is initialized.
 */
package rallania;

import org.greenrobot.eventbus.MainThreadSupport;
import org.greenrobot.eventbus.Logger;

public abstract class Platform {
    /**
     * Null when no main looper exists or the reflective creation fails.
     */
    public final static Platform instance;

    static {
        instance = AndroidComponents.isLooperAvailable()
                ? AndroidComponents.createInstance() : null;
    }

    public final Logger schedulers;
    public final MainThreadSupport mainThreadSupport;

    /**
     * Both fields are final, so a Platform's logger and main-thread support never change.
     */
    public Platform(Logger schedulers, MainThreadSupport mainThreadSupport) {
        this.schedulers = schedulers;
        this.mainThreadSupport = mainThreadSupport;
    }

    /**
     * Callers should check this before using getInstance, which may return null.
     */
    public static boolean isAvailable() {
        return instance != null;
    }

    public static Platform getInstance() {
        return instance;
    }
}
