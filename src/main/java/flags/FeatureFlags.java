package flags;

import android.os.Build;

/**
 * Device switches for file handling. On Huawei devices files named local.* are moved before they
 * are deleted (FileUtils.deleteSafely).
 */
public class FeatureFlags {

    public static boolean isEnabled() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
