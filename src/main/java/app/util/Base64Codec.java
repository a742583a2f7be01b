package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text to and from Base64 (RFC 4648, one line).
 */
public class Base64Codec {

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Line breaks in the input are ignored; bad input throws IllegalArgumentException. */
    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
