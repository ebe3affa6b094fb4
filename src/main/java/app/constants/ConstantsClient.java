/*
 * Fetches a constants document for one region and version over HTTP. The companion method builds
 * the request URL from the host and the configuration. It attaches JSON and game-code headers and
 * runs a GET request. A ConstantsCallback wraps the caller's listener, so the listener receives
 * the error code, the error message and the result data already parsed from the response.
 */
package app.constants;

import android.net.Uri;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.TimeZone;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;

import app.constants.PlatformDetails.Configuration;

import app.network.NetworkRequest;

import org.json.JSONObject;


public final class ConstantsClient {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor so the static companion field can be created.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void fetchConstants(String host, Configuration configuration, String checksum, Function4<? super ChannelResult, ? super Integer, ? super String, ? super JSONObject, Unit> listener) {
            Intrinsics.checkNotNullParameter(host, "host");
            Intrinsics.checkNotNullParameter(configuration, "configuration");
            Intrinsics.checkNotNullParameter(listener, "listener");
            // For region "eu" and version "3", the path becomes /gmc2/v4/constants/eu/versions/3.
            // The locale, the device's default time zone ID at call time and the checksum are
            // appended as query parameters.
            String url = Uri.parse(host).buildUpon().appendPath("gmc2").appendPath("v4").appendPath("constants").appendPath(configuration.getRegion()).appendPath("versions").appendPath(configuration.getVersion()).appendQueryParameter("localeCode", configuration.getLocale()).appendQueryParameter("timezone", TimeZone.getDefault().getID()).appendQueryParameter("checksum", checksum).build().toString();
            Intrinsics.checkNotNullExpressionValue(url, "parse(host).buildUpon()\n…      .build().toString()");
            Logger2.logDebug("GMC2Network", "getConstants: " + url);
            // The JSON converter makes the response reach ConstantsCallback as a JSONObject, which
            // is the type its invoke casts to.
            NetworkRequest networkRequest = new NetworkRequest(url, "GET", NetworkRequest.Companion.getJsonConverter());
            networkRequest.addHeaders(MapsKt.mapOf(TuplesKt.to("Accept", "application/json"), TuplesKt.to("GameCode", configuration.getGameCode())));
            // The caller's four-argument listener is wrapped so it receives the fields already
            // parsed from the response.
            networkRequest.execute(new ConstantsCallback(listener));
        }
    }
}
