package app.ads;

import android.icu.text.Transliterator;

/**
 * Other spellings of a search word for the {SearchWordTV} and {SearchWordPinYin} placeholders of
 * search URLs: traditional Chinese characters, and toneless pinyin ("庆余年" -> "qingyunian").
 */
public class SearchWordConverter {

    public static String toTvWord(String word) {
        return Transliterator.getInstance("Simplified-Traditional").transliterate(word);
    }

    public static String toPinYin(String word) {
        String latin = Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(word);
        return latin.replaceAll("\\s+", "").toLowerCase();
    }
}
