package convert;

import android.icu.text.Transliterator;

import java.io.IOException;

/**
 * Traditional to simplified Chinese: a word that is already simplified comes back unchanged.
 */
public class CacheStore {

    private static CacheStore instance;
    private final Transliterator transliterator;

    private CacheStore() {
        transliterator = Transliterator.getInstance("Traditional-Simplified");
    }

    public static synchronized CacheStore getInstance() {
        if (instance == null) instance = new CacheStore();
        return instance;
    }

    /** The callers' contract names IOException; the ICU table here needs no I/O. */
    public String convert(String text) throws IOException {
        return transliterator.transliterate(text);
    }
}
