/*
 * Tests two helpers of the package. setCookie stores a value under its URL with the value
 * form-encoded, and the thread pool manager hands out a new, running executor once the previous
 * one has been shut down.
 */
package app.adid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import org.robolectric.RuntimeEnvironment;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieHelperTest {
    @Test
    public void setCookieStoresTheEncodedValueForTheUrl() {
        CookieHelper.setCookie(RuntimeEnvironment.getApplication(), "https://platform.test", "NS_Lang", "ko kr");
        // The space in "ko kr" is expected to become a plus, so the stored cookie contains
        // NS_Lang=ko+kr.
        assertTrue(CookieManager.getInstance().getCookie("https://platform.test").contains("NS_Lang=ko+kr"));
    }

    @Test
    public void terminatedPoolIsReplaced() throws Exception {
        ThreadPoolExecutor first = ThreadPoolManager.getInstance().getExecutor();
        first.shutdown();
        // Waits up to five seconds so that the first pool has finished terminating before the
        // manager is asked again.
        first.awaitTermination(5, TimeUnit.SECONDS);
        ThreadPoolExecutor next = ThreadPoolManager.getInstance().getExecutor();
        assertEquals(false, next.isShutdown());
    }
}
