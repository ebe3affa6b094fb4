package cookie;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Cookie;

public final class CookieValues {
    /**
     * A null cookie is rejected before formatting; the flag is forwarded unchanged to
     * Cookie.toString (Kotlin-internal in OkHttp, hence its JVM name toString$okhttp).
     */
    public static final String cookieValue(Cookie cookie, boolean forObsoleteRfc2965) {
        Intrinsics.checkNotNullParameter(cookie, "cookie");
        return cookie.toString$okhttp(forObsoleteRfc2965);
    }
}
