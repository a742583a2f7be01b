/*
 * Checks that Base64Codec encodes UTF-8 text as one unbroken line, with a fixed result for two
 * Chinese characters, and decodes its own output even when a line break is spliced in.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64CodecTest {

    @Test
    public void utf8TextOnOneLineAndBack() {
        String long40 = "{\"name\":\"你好\",\"url\":\"http://127.0.0.1/a\"}";
        String encoded = Base64Codec.encode(long40);
        assertEquals(-1, encoded.indexOf('\n'));
        assertEquals("5L2g5aW9", Base64Codec.encode("你好"));
        assertEquals(long40, Base64Codec.decode(encoded.substring(0, 20) + "\n" + encoded.substring(20)));
    }
}
