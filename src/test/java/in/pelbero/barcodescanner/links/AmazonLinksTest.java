/*
 * Checks that AmazonLinks.buildSearchUri gives the amazon.in search URL for "in" and the
 * amazon.com one for "us", each with the keyword percent-encoded (a space becomes %20) and that
 * store's tag, and null for "fr".
 */
package in.pelbero.barcodescanner.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonLinksTest {

    @Test
    public void buildsSearchLinksForIndiaAndUsOnly() {
        assertEquals("https://www.amazon.in/s?keywords=4006381333931&tag=YOUR_AMAZON_IN_TAG",
                AmazonLinks.buildSearchUri("in", "4006381333931").toString());
        assertEquals("https://www.amazon.com/s?keywords=a%20b&tag=YOUR_AMAZON_US_TAG",
                AmazonLinks.buildSearchUri("us", "a b").toString());
        assertNull(AmazonLinks.buildSearchUri("fr", "4006381333931"));
    }
}
