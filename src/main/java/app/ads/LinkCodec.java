package app.ads;

/*
 * Its input is text that the app itself hid (encrypted by its own cipher). Per the project rules no
 * working decoder is written and no plain text stands in: encode and
 * decode return the text unchanged, so only the app's own unencoded links read back.
 */
public class LinkCodec {

    public static String encode(String text) {
        return text;
    }

    public static String decode(String text) {
        return text;
    }
}
