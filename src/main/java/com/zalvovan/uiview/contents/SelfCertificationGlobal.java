/*
 * Registers the self-certification contents with Contents.Global under the name
 * "selfcertification", code 6, and a preference config whose second key is null.
 */
package com.zalvovan.uiview.contents;

import com.zalvovan.uiview.internal.util.WebViewPreference;

/**
 * No getContentsForShowDeepLink override exists here, so deep-link show requests use whatever
 * Contents.Global provides.
 */
public final class SelfCertificationGlobal extends Contents.Global {

	public static final SelfCertificationGlobal INSTANCE = new SelfCertificationGlobal();

	private static final String TAG = SelfCertificationGlobal.class.getName();

	private static final String contentsName = "selfcertification";
	private static final int contentsCode = 6;

	private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("ZalvovanS.SelfCertification", null);

	private SelfCertificationGlobal() {
		super();
	}

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected int getContentsCode() {
        return contentsCode;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    public String getContentsName() {
        return contentsName;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected WebViewPreference.Config getPreferenceConfig() {
        return preferenceConfig;
    }
}
