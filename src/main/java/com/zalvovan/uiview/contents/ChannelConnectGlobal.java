/*
 * Describes the channel-connect contents to the shared Contents.Global machinery: its name, code
 * 5, and a preference config taken from ChannelConnectPreference. Deep-link show requests are
 * accepted for one location only. Session start and sign-in both empty the collection of channels
 * connected through ChannelConnectChannelManager.
 */
package com.zalvovan.uiview.contents;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager;
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference;
import com.zalvovan.uiview.internal.util.WebViewPreference;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelConnectGlobal extends Contents.Global {

	public static final ChannelConnectGlobal INSTANCE = new ChannelConnectGlobal();

	/**
	 * Of the three locations, only LOCATION_LINK can be opened by deep link; LOCATION_DEFAULT and
	 * LOCATION_GUEST are reported as invalid.
	 */
	public static final int LOCATION_DEFAULT = 22001;
	public static final int LOCATION_GUEST = 22002;
	public static final int LOCATION_LINK = 22003;

	private static final String TAG = ChannelConnectGlobal.class.getName();

	private static final String contentsName = "channelconnect";
	private static final int contentsCode = 5;

	private static final WebViewPreference.Config preferenceConfig = ChannelConnectPreference.INSTANCE.getCONFIG();

	private ChannelConnectGlobal() {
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
        // Example: a URI resolving to 22003 yields a new ChannelConnect.Link, while 22001 goes to
        // onInvalidLocation and null is returned.
        if (location != LOCATION_LINK) {
            this.onInvalidLocation(activity, location);
        } else {
            contents = new ChannelConnect.Link();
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

    @Override // com.zalvovan.uiview.contents.Contents.Global
    public void onInitializedSession() {
        // Clears the collection without calling the base onInitializedSession.
        ChannelConnectChannelManager.INSTANCE.getConnectedChannelsByChannelConnect().clear();
    }

    @Override // com.zalvovan.uiview.contents.Contents.Global
    public void onSignedSession() {
        // The base handling runs before the connected channels are cleared.
        super.onSignedSession();
        ChannelConnectChannelManager.INSTANCE.getConnectedChannelsByChannelConnect().clear();
    }
}
