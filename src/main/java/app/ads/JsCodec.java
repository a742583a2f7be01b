package app.ads;

/*
 * Its input is text that the app itself hid (encrypted by its own cipher). Per the project rules no
 * working decoder is written and no plain text stands in: every method returns its text unchanged.
 */
public class JsCodec {

    public static String encrypt(String text) {
        return text;
    }

    public static String decrypt(String text) {
        return text;
    }

    public static String encryptActivity(String text) {
        return text;
    }

    public static String encryptWithKey(String key, String text) {
        return text;
    }
}
