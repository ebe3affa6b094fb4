/*
 * A singleton that gives the Contents.Global base class this module's fixed name, numeric code and
 * WebView preference config. Each getter returns a static constant, so every caller sees the same
 * values.
 */
package com.zalvovan.signinwithapple;

import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.util.WebViewPreference;

public final class SiwaContentsGlobal extends Contents.Global {
    public static final SiwaContentsGlobal instance = new SiwaContentsGlobal();
    private static final String contentsName = "SignInWithApple";
    private static final int contentsCode = 90;
    /**
     * Uses the same name string that SiwaDataManager passes to getSharedPreferences.
     */
    private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("ZalvovanS.SignInWithApple", null);

    private SiwaContentsGlobal() {
    }

    @Override
    public String getContentsName() {
        return contentsName;
    }

    @Override
    protected int getContentsCode() {
        return contentsCode;
    }

    @Override
    protected WebViewPreference.Config getPreferenceConfig() {
        return preferenceConfig;
    }
}
