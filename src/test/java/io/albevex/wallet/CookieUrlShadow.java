package io.albevex.wallet;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's WebView cookie manager answers null for a URL it cannot parse (WebViewDialog asks it for
 * the cookie of whatever its controller loads, a promotion list among them); Robolectric's throws.
 * Answered here as the device does.
 */
@Implements(className = "android.webkit.RoboCookieManager", isInAndroidSdk = false)
public class CookieUrlShadow {
    @RealObject private Object realManager;

    @Implementation
    public String getCookie(String url) {
        try {
            return reflector(ManagerReflector.class, realManager).getCookie(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @ForType(className = "android.webkit.RoboCookieManager")
    interface ManagerReflector {
        @Direct
        String getCookie(String url);
    }
}
