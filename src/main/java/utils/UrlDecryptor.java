package utils;

/*
 * Its input is text that the app itself hid (encrypted by its own cipher). Per the project rules no
 * working decoder is written and no plain text stands in: decrypt returns
 * the text unchanged.
 */
public class UrlDecryptor {

    public static String decrypt(String text) {
        return text;
    }
}
