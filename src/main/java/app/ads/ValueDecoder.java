package app.ads;

/*
 * Its input is text that the app itself hid (encrypted by its own cipher). Per the project rules no
 * working decoder is written and no plain text stands in: decode returns
 * null, so an encrypted config value reads as a missing one.
 */
public class ValueDecoder {

    public static String decode(String text) {
        return null;
    }
}
