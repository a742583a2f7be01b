package app.ads;

/*
 * Its input is text that the app itself hid (encrypted by its own cipher). Per the project rules no
 * working decoder is written and no plain text stands in: decode returns
 * null, and ServerConfig keeps its built-in server list.
 */
public class ConfigCodec {

    public static String decode(String text) {
        return null;
    }
}
