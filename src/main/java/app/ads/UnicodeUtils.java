/*
 * Converts between text and backslash-u escape sequences in both directions.
 */
package app.ads;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnicodeUtils {
    public static String unescapeUnicode(String input) {
        // Text without a backslash-u followed by four letters or digits comes back unchanged.
        if (TextUtils.isEmpty(input) || !input.matches(".*\\\\u([0-9a-zA-Z]{4}).*")) return input;
        StringBuilder sb = new StringBuilder(input);
        Pattern p = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
        Matcher m = p.matcher(input);
        int start = 0;
        int start2 = 0;
        while (m.find(start)) {
            start = m.end();
            String s = m.group(1);
            int c = Integer.parseInt(s, 16);
            sb.replace(m.start() - start2, m.end() - start2, String.valueOf((char) c));
            // Each six-character escape becomes one character, so a position found in input lies 5
            // further ahead than in sb for every earlier replacement.
            start2 += 5;
        }
        return sb.toString();
    }

    public static String escapeUnicode(String input) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            String hex = Integer.toHexString(input.charAt(i));
            // 补足四位十六进制
            if (input.charAt(i) < 256) {
                str.append("\\u00");
                if (hex.length() < 2) str.append('0');
            } else {
                str.append("\\u");
                if (hex.length() < 4) str.append('0');
            }

            str.append(hex);
        }
        return str.toString();
    }
}
