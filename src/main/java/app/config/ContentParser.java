package app.config;

import org.jsoup.Jsoup;

/**
 * Takes the JSON of a subscription out of what its link returned: the JSON itself, or a note or
 * paste page (HTML) whose text holds it.
 */
public class ContentParser {

    /** The text from the first '{' to the last '}', or null when there is none. */
    public static String extractNoteContent(String content, String url) {
        if (content == null) return null;
        String text = content.trim().startsWith("{") ? content : Jsoup.parse(content, url).wholeText();
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        return start < 0 || end < start ? null : text.substring(start, end + 1);
    }
}
