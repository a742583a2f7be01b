package app.ads;

/**
 * Canonical form of a title before it is parsed or matched: full-width forms become their ASCII
 * counterparts ("（１９９４）" -> "(1994)", ideographic space -> space), then the text is trimmed.
 */
public class TextNormalizer {

    public static String normalize(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u3000') c = ' ';
            else if (c >= '\uFF01' && c <= '\uFF5E') c = (char) (c - 0xFEE0);
            sb.append(c);
        }
        return sb.toString().trim();
    }
}
