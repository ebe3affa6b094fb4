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

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void fetchConstants(String str, Configuration configuration, String str2, Function4<? super ChannelResult, ? super Integer, ? super String, ? super JSONObject, Unit> function4) {
            Intrinsics.checkNotNullParameter(str, "host");
            Intrinsics.checkNotNullParameter(configuration, "configuration");
            Intrinsics.checkNotNullParameter(function4, "listener");
            // Each segment and query value is encoded by Uri.Builder, giving
            // host/gmc2/v4/constants/{region}/versions/{version}?localeCode=…&timezone=…&checksum=…;
            // timezone is the device default zone ID, such as Asia/Seoul.
            String androidUri2 = Uri.parse(str).buildUpon().appendPath("gmc2").appendPath("v4").appendPath("constants").appendPath(configuration.getRegion()).appendPath("versions").appendPath(configuration.getVersion()).appendQueryParameter("localeCode", configuration.getLocale()).appendQueryParameter("timezone", TimeZone.getDefault().getID()).appendQueryParameter("checksum", str2).build().toString();
            Intrinsics.checkNotNullExpressionValue(androidUri2, "parse(host).buildUpon()\n…      .build().toString()");
            Logger2.logDebug("GMC2Network", "getConstants: " + androidUri2);
            NetworkRequest networkRequest = new NetworkRequest(androidUri2, "GET", NetworkRequest.Companion.getJsonConverter());
            // The GameCode header goes with every constants request, and the response is requested
            // as JSON.
            networkRequest.addHeaders(MapsKt.mapOf(TuplesKt.to("Accept", "application/json"), TuplesKt.to("GameCode", configuration.getGameCode())));
            // The listener is called through ConstantsCallback, which splits the JSON reply into
            // code, message and data.
            networkRequest.execute(new ConstantsCallback(function4));
        }
    }
}
