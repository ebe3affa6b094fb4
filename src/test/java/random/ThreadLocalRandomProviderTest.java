/*
 * Checks that ThreadLocalRandomProvider draws from the calling thread's ThreadLocalRandom and
 * follows the usual bound rules.
 */
package random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric: Kotlin's Random asks android.os.Build for the SDK level, which only the sandbox can answer
@RunWith(RobolectricTestRunner.class)
public class ThreadLocalRandomProviderTest {

    @Test
    public void drawsFromTheCallingThreadsRandom() {
        ThreadLocalRandomProvider random = new ThreadLocalRandomProvider();
        assertSame(ThreadLocalRandom.current(), random.getImpl());
        // The upper bound is exclusive, so the range 7 to 8 can only give 7, and equal bounds form
        // an empty range that throws.
        assertEquals(7, random.nextInt(7, 8));
        int n = random.nextInt(10);
        assertTrue(n >= 0 && n < 10);
        assertThrows(IllegalArgumentException.class, () -> random.nextInt(5, 5));
    }
}
