package app.ads;

/*
 * Its input is text that the app itself hid (encrypted by its own cipher). Per the project rules no
 * working decoder is written and no plain text stands in: decode returns
 * the text unchanged.
 */
public class SkipUrlCodec {

    public static String decode(String text) {
        return text;
    }
}
