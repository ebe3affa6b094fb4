package cookie;

import runtime.ParamChecks;

import http.Cookie;

public final class CookieValues {
    /**
     * A null cookie is rejected before formatting; the flag is forwarded unchanged to
     * Cookie.toString.
     */
    public static final String cookieValue(Cookie cookie, boolean forObsoleteRfc2965) {
        ParamChecks.checkParameterNotNull(cookie, "cookie");
        return cookie.toString(forObsoleteRfc2965);
    }
}
