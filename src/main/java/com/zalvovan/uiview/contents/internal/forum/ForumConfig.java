/*
 * Reads forum settings from session constants each time a getter is called. The three URL getters
 * pass their constant through verify. Callers therefore get either a URL that URLUtil accepts or
 * an empty string, never null, and that includes the cases of no session or no constant. The intro
 * flag is true only for a case-insensitive "true".
 */
package com.zalvovan.uiview.contents.internal.forum;

import android.webkit.URLUtil;

import kotlin.text.StringsKt;

import app.auth.SessionManager;

public final class ForumConfig {
    public static final ForumConfig INSTANCE = new ForumConfig();

    private ForumConfig() { }

    private final String verify(String value) {
        // Null, empty, or a value without a recognised scheme prefix (such as a bare host name)
        // all become "".
        if ((value == null || value.length() == 0) || !URLUtil.isValidUrl(value)) {
            return "";
        }
        return value;
    }

    /**
     * 포럼 API 연동 서버 URL
     */
    public final String getForumApiUrl() {
        SessionManager sessionManager = SessionManager.getInstance();
        return verify(sessionManager != null ? sessionManager.getConstant("forumApiUrl") : null);
    }

    /**
     * 포럼 WebView 연동 서버 URL
     */
    public final String getForumServerUrl() {
        SessionManager sessionManager = SessionManager.getInstance();
        return verify(sessionManager != null ? sessionManager.getConstant("forumServerUrl") : null);
    }

    /**
     * 포럼 WebView URL
     */
    public final String getForumWebViewUrl() {
        SessionManager sessionManager = SessionManager.getInstance();
        return verify(sessionManager != null ? sessionManager.getConstant("forumWebViewUrl") : null);
    }

    /**
     * 포럼 인트로 팝업 노출 여부
     */
    public final boolean getForumIntroEnable() {
        SessionManager sessionManager = SessionManager.getInstance();
        boolean check = false;
        if (sessionManager != null) {
            String constant = sessionManager.getConstant("forumIntroEnable");
            // The match ignores case, so "TRUE" and "True" count as true; any other value, or a
            // missing constant, gives false.
            if (constant != null && StringsKt.equals(constant, "true", true)) {
                check = true;
            }
        }
        return check;
    }

}
