package app.ads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void normalizeTurnsFullWidthFormsIntoAsciiAndTrims() {
        // The ideographic space (U+3000), full-width brackets, digits, letters and punctuation
        // become ASCII. Surrounding spaces are trimmed, but inner ones stay.
        assertEquals("肖申克的救赎 (1994) ABC!", TextNormalizer.normalize("\u3000肖申克的救赎\u3000（１９９４） ＡＢＣ！ "));
    }

    @Test
    public void chineseNumeralsBecomeDigitsWithTeensFirst() {
        assertEquals("第12季", ChineseNumberConverter.convert("第十二季"));
        // A lone 十 becomes 10, 二十 becomes 20, and the Roman numeral Ⅲ becomes 3.
        assertEquals("10 20 3", ChineseNumberConverter.convert("十 二十 Ⅲ"));
        assertEquals("第21集", ChineseNumberConverter.convert("第二十一集"));
    }

    @Test
    public void searchWordSpellings() {
        assertEquals("qingyunian", SearchWordConverter.toPinYin("庆余年"));
        assertEquals("慶餘年", SearchWordConverter.toTvWord("庆余年"));
    }

    @Test
    public void unicodeEscapesRoundTrip() {
        assertEquals("\\u4f60\\u0041", UnicodeUtils.escapeUnicode("你A"));
        assertEquals("x你yA", UnicodeUtils.unescapeUnicode("x\\u4f60y\\u0041"));
        assertEquals("C:\\users你", UnicodeUtils.unescapeUnicode("C:\\users\\u4f60"));
    }

    @Test
    public void htmlReferencesEncodeAndDecode() {
        assertEquals("a &lt;b&gt; &amp; c", HtmlCodec.encode("a <b> & c"));
        // Decoding covers named entities and both decimal and hex numeric references.
        assertEquals("<你好> & \"", HtmlCodec.decode("&lt;&#20320;&#x597d;&gt; &amp; &quot;"));
    }
}
