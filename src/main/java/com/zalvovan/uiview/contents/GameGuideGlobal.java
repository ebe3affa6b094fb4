/*
 * Registers the game-guide contents with Contents.Global under the name "gameguide" and code 3. A
 * deep-link show is accepted only for location 19001, and the URI's menu id is passed on to the
 * page.
 */
package com.zalvovan.uiview.contents;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.jvm.internal.Intrinsics;

public final class GameGuideGlobal extends Contents.Global {

	public static final GameGuideGlobal INSTANCE = new GameGuideGlobal();

	public static final int LOCATION_GAME_GUIDE = 19001;

	private static final String TAG = GameGuideGlobal.class.getName();

	private static final String contentsName = "gameguide";
	private static final int contentsCode = 3;

	private static final WebViewPreference.Config preferenceConfig = new WebViewPreference.Config("ZalvovanS.GameGuide", null);

	private GameGuideGlobal() {
		super();
	}

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected int getContentsCode() {
        return contentsCode;
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    protected Contents getContentsForShowDeepLink(Activity activity, Uri uri) {
        Contents contents = null;
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(uri, "showPathUri");
        int location = this.getLocation(uri);
        // Any location other than 19001 is reported through onInvalidLocation, and no query value
        // is read.
        if (location != LOCATION_GAME_GUIDE) {
            this.onInvalidLocation(activity, location);
        } else {
            // The "menuid" value is null when the query lacks it and is passed on as is; for
            // example "?menuid=7" gives GameGuide("7").
            String menuId = uri.getQueryParameter("menuid");
            contents = new GameGuide(menuId);
        }
        return contents;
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
