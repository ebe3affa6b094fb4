/*
 * Checks that CookieValues.cookieValue renders a cookie as "name=value; domain=...; path=..." and
 * puts a dot before the domain only when its flag is true.
 */
package cookie;

import static org.junit.Assert.assertEquals;

import okhttp3.Cookie;

import org.junit.Test;

public class CookieValuesTest {

    @Test
    public void formatsTheCookieForEitherRfc() {
        Cookie cookie = new Cookie.Builder().name("sid").value("abc").domain("wallet.test").path("/").build();
        assertEquals("sid=abc; domain=wallet.test; path=/", CookieValues.cookieValue(cookie, false));
        assertEquals("sid=abc; domain=.wallet.test; path=/", CookieValues.cookieValue(cookie, true));
    }
}
