package app.ads;

import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;

/**
 * HTML character references: encode escapes the reserved characters, decode resolves named and
 * numeric references ("&amp;lt;", "&amp;#20320;", "&amp;#x4f60;").
 */
public class HtmlCodec {

    public static String encode(String text) {
        return Entities.escape(text);
    }

    public static String decode(String text) {
        return Parser.unescapeEntities(text, false);
    }
}
