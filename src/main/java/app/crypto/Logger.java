/*
 * Static logging helpers share one enabled flag; each level method returns at once while it is
 * false and otherwise hands its varargs to formatArgs.
 */
package app.crypto;

import android.util.Log;

public abstract class Logger {

    /**
     * Static boolean default is false, so nothing is formatted until this is set.
     */
    public static boolean enabled;

    // Joins the non-null arguments with "|"; throwables are rendered as stack traces
    public static String formatArgs(String message, Object[] args) {
        try {
            // Null or empty args give an empty string, and the message is never included in the
            // result.
            if (args == null || args.length == 0) return "";
            StringBuffer argStr = new StringBuffer();
            int size = args.length;
            for (int i = 0; i < size; i++) {
                Object arg = args[i];
                if (arg == null) continue;

                // The bar depends on index, not on prior output: args {null, x} give |x.
                if (i != 0)
                    argStr.append("|");

                try {
                    if (arg instanceof Throwable) {
                        argStr.append(Log.getStackTraceString((Throwable) arg));
                    } else {
                        argStr.append(arg.toString());
                    }
                } catch (Exception e) {

                }
            }
            return argStr.toString();
        } catch (Throwable t) {
            String caller = "converArrayToString t: " + t.toString();
            return "converArrayToString null";
        }
    }

    public static void debug(String message, Object... args) {
        if (!enabled) return;

        formatArgs(message, args);
    }

    public static void trace(String message, Object... args) {
        if (!enabled) return;

        formatArgs(message, args);
    }

    public static void warn(String message, Object... args) {
        if (!enabled) return;

        formatArgs(message, args);
    }
}
