/*
 * Probes the runtime by reflection, so this class loads without Android classes present.
 * Platform's static initializer calls the looper check first and only then asks for an instance.
 */
package rallania;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class AndroidComponents {

    /**
     * True only when android.os.Looper exists and getMainLooper returns non-null; reflection
     * failures yield false.
     */
    public static boolean isLooperAvailable() {
        try {
            Class<?> looperClass = Class.forName("android.os.Looper");
            Object mainLooper = looperClass.getDeclaredMethod("getMainLooper")
                    .invoke(null);
            return mainLooper != null;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
            return false;
        }
    }

    public static boolean isComponentsAvailable() {
        try {
            // Loads and initializes the implementation class if it is present
            Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl");
            return true;
        } catch (ClassNotFoundException ignore) {
            return false;
        }
    }

    /**
     * Any failure, including a class that is not a Platform (failed cast), returns null.
     */
    public static Platform createInstance() {
        try {
            Class<?> platformClass = Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl");
            Constructor<?> ctor = platformClass.getConstructor();
            return (Platform) ctor.newInstance();
        } catch (Throwable ignore) {
            return null;
        }
    }
}
