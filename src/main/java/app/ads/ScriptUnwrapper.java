package app.ads;

/*
 * Its input is text that the app itself hid (encrypted by its own cipher). Per the project rules no
 * working decoder is written and no plain text stands in: unwrap returns
 * null, and JsSourceSearcher treats the body as not a script.
 */
public class ScriptUnwrapper {

    public static String unwrap(String text) {
        return null;
    }
}
