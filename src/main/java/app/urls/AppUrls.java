package app.urls;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.ads.UrlHasher;

public class AppUrls {

    /** The MD5 of the app's first signing certificate, the signature that parse APIs check; "" without one. */
    public static String buildSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                return UrlHasher.md5Hex(info.signatures[0].toCharsString());
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
