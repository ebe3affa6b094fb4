package com.zalvovan.twitter;

import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.util.WebViewPreference;

/**
 * Single shared instance. It supplies the contents name, code 91 and the same preference file name
 * that TwitterDataManager opens.
 */
public final class TwitterContentsGlobal extends Contents.Global {
    public static final TwitterContentsGlobal instance = new TwitterContentsGlobal();
    private static final String contentsName = "Twitter";
    private static final int contentsCode = 91;
    private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("sdk.Twitter", null);

    private TwitterContentsGlobal() {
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
