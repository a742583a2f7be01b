/*
 * Checks that the shared CacheStore converts traditional Chinese to simplified and leaves text
 * that is already simplified unchanged.
 */
package convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    @Test
    public void traditionalBecomesSimplifiedAndSimplifiedStays() throws Exception {
        assertEquals("庆余年", CacheStore.getInstance().convert("慶餘年"));
        assertEquals("庆余年", CacheStore.getInstance().convert("庆余年"));
    }
}
