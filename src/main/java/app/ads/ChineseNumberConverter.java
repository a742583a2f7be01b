/*
 * Turns Chinese numerals, financial-form digits and Roman numeral characters inside a string into
 * Arabic digits. convert first rewrites tens numerals with two regexes, then walks NUMERAL_MAP in
 * insertion order, replacing every occurrence of one key before moving to the next. The order of
 * the static block therefore decides which form wins when keys overlap.
 */
package app.ads;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ChineseNumberConverter {

    /**
     * Insertion order matters: the two-character forms 十一 to 二十 come before 一 and 十, so 十五 becomes
     * 15; with 十 handled first it would become 10五 and then 105. Because the map is raw, convert
     * casts keys and values to String.
     */
    public static final LinkedHashMap NUMERAL_MAP = new LinkedHashMap();

    static {
        NUMERAL_MAP.put("十一", "11");
        NUMERAL_MAP.put("十二", "12");
        NUMERAL_MAP.put("十三", "13");
        NUMERAL_MAP.put("十四", "14");
        NUMERAL_MAP.put("十五", "15");
        NUMERAL_MAP.put("十六", "16");
        NUMERAL_MAP.put("十七", "17");
        NUMERAL_MAP.put("十八", "18");
        NUMERAL_MAP.put("十九", "19");
        NUMERAL_MAP.put("二十", "20");
        NUMERAL_MAP.put("零", "0");
        NUMERAL_MAP.put("一", "1");
        NUMERAL_MAP.put("二", "2");
        NUMERAL_MAP.put("三", "3");
        NUMERAL_MAP.put("四", "4");
        NUMERAL_MAP.put("五", "5");
        NUMERAL_MAP.put("六", "6");
        NUMERAL_MAP.put("七", "7");
        NUMERAL_MAP.put("八", "8");
        NUMERAL_MAP.put("九", "9");
        NUMERAL_MAP.put("十", "10");

        NUMERAL_MAP.put("壹", "1");
        NUMERAL_MAP.put("贰", "2");
        NUMERAL_MAP.put("叁", "3");
        NUMERAL_MAP.put("肆", "4");
        NUMERAL_MAP.put("伍", "5");
        NUMERAL_MAP.put("陆", "6");
        NUMERAL_MAP.put("柒", "7");
        NUMERAL_MAP.put("捌", "8");
        NUMERAL_MAP.put("玖", "9");

        NUMERAL_MAP.put("Ⅰ", "1");
        NUMERAL_MAP.put("Ⅱ", "2");
        NUMERAL_MAP.put("Ⅲ", "3");
        NUMERAL_MAP.put("Ⅳ", "4");
        NUMERAL_MAP.put("Ⅴ", "5");
        NUMERAL_MAP.put("Ⅵ", "6");
        NUMERAL_MAP.put("Ⅶ", "7");
        NUMERAL_MAP.put("Ⅷ", "8");
        NUMERAL_MAP.put("Ⅸ", "9");
        NUMERAL_MAP.put("Ⅹ", "10");
        NUMERAL_MAP.put("Ⅺ", "11");
        NUMERAL_MAP.put("Ⅻ", "12");
    }

    /**
     * Writes a tens numeral from 二十 upward as its digit pair, then replaces every occurrence of
     * each key, in map order. The inserted digits never match a later key. A null text throws a
     * NullPointerException.
     */
    public static String convert(String text) {
        // Worked example: 三十五 loses its 十 to become 三五, which the map turns into 35; 四十 becomes 四0
        // and then 40. A lone 十, or 十 followed by a digit, is left for the map.
        StringBuilder stringBuilder = new StringBuilder(text.replaceAll("([二三四五六七八九])十([一二三四五六七八九])", "$1$2").replaceAll("([二三四五六七八九])十", "$10"));
        Set<Map.Entry> entries = NUMERAL_MAP.entrySet();
        for (Map.Entry entry : entries) {
            // Each pass searches from the start again, so the loop ends only when no copy of the
            // key remains.
            while (stringBuilder.indexOf((String) entry.getKey()) != -1) {
                int i = stringBuilder.indexOf((String) entry.getKey());
                stringBuilder.replace(i, i + ((String) entry.getKey()).length(), (String) entry.getValue());
            }
        }
        return stringBuilder.toString();
    }

}
