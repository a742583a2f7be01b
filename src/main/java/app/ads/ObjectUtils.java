/*
 * Provides a null-tolerant substring-between helper built on a varargs all-non-null check.
 */
package app.ads;

public class ObjectUtils {

    /**
     * Example: "a[b]c" with "[" and "]" gives "b". close is searched only after open, and null
     * comes back for any null argument or missing marker.
     */
    public static String substringBetween(String str, String open, String close) {
        if (allNotNull(str, open, close)) {
            int start = str.indexOf(open);
            if (start != -1) {
                int end = str.indexOf(close, start + open.length());
                if (end != -1) {
                    return str.substring(start + open.length(), end);
                }
            }
        }
        return null;
    }

    public static boolean allNotNull(Object... objects) {
        if (objects == null) {
            return false;
        }

        for (Object object : objects) {
            if (object == null) {
                return false;
            }
        }

        return true;
    }


}
