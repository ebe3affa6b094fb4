/*
 * Fetches promotion data from a server for either all promotions or one location. A single shared
 * instance builds a JSON body from the default locale, the session, the extra parameters and the
 * SDK config. It posts that body to the configured base URL with a "v1" path segment added,
 * sending client and JSON headers. The caller's listener receives the result and the raw response
 * string. Optional fields are added only when they are non-null and non-empty, so the server sees
 * them absent rather than blank.
 */
package com.zalvovan.uiview.contents.internal.promotion;

import android.net.Uri;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.network.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.SessionManager;

import params.ExtraParams;

public final class PromotionNetwork {
    /**
     * The private constructor makes this the only instance, and it holds no per-request fields, so
     * concurrent calls share only the static TAG.
     */
    public static final PromotionNetwork INSTANCE = new PromotionNetwork();
    private static final String TAG = PromotionNetwork.class.getName();

    private PromotionNetwork() {
    }

    /**
     * A null location leaves out the "location" key and a null exposureData leaves out
     * "exposureData"; the public entry points choose which of these are sent.
     */
    private final void requestPromotion(Integer location, JSONArray exposureData, final Function2<? super ChannelResult, ? super String, Unit> listener) {
        String promotionUrl = SessionManager.getInstance().getConstant("promotionUrl");
        // A missing or empty base URL fails at once with code -1 and empty data. No request is
        // made, and the listener, if any, is invoked directly.
        if (promotionUrl == null || promotionUrl.length() == 0) {
            Logger2.logWarning(TAG, "promotionUrl is empty");
            if (listener != null) {
                listener.invoke(new ChannelResult(-1, "promotionUrl is null or empty"), "");
            }
            return;
        }
        // appendPath adds one path segment after the base path, so a base ending in "/promo"
        // becomes ".../promo/v1"; query and host are kept.
        String apiUrl = Uri.parse(promotionUrl).buildUpon().appendPath("v1").build().toString();
        Locale locale = Locale.getDefault();
        SessionManager session = SessionManager.getInstance();
        JSONObject params = new JSONObject();
        try {
            // Locale.toString gives the language and country joined by an underscore, for example
            // "en_US", or just "en" when no country is set.
            params.put("language", locale.toString());
            if (location != null) {
                params.put("location", location.intValue());
            }
            CharSequence playerId = session.getPlayerId();
            if (!(playerId == null || playerId.length() == 0)) {
                params.put("playerId", playerId);
            }
            String characterId = ExtraParams.getInstance().getValue("NMCharacterID");
            if (!(characterId == null || characterId.length() == 0)) {
                params.put("characterId", characterId);
            }
            // SdkConfig.getDeviceId() gives the configured market, sent under the "market" key.
            String market = SdkConfig.getDeviceId();
            if (!(market == null || market.length() == 0)) {
                params.put("market", market);
            }
            String world = session.getWorld();
            if (!(world == null || world.length() == 0)) {
                params.put("world", world);
            }
            String countryCode = session.getCountryCode();
            if (!(countryCode == null || countryCode.length() == 0)) {
                params.put("countryCode", countryCode);
            }
            String joinedCountryCode = session.getJoinedCountryCode();
            if (!(joinedCountryCode == null || joinedCountryCode.length() == 0)) {
                params.put("joinedCountryCode", joinedCountryCode);
            }
            String region = session.getRegion();
            if (!(region == null || region.length() == 0)) {
                params.put("region", region);
            }
            if (exposureData != null) {
                params.put("exposureData", exposureData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest httpRequest = new HttpRequest(apiUrl, "POST");
        // The "GameCode" header carries SdkConfig.getClientId(), sent on every request alongside
        // the JSON Accept and Content-Type headers.
        httpRequest.addHeader("GameCode", SdkConfig.getClientId());
        httpRequest.addHeader("Accept", "application/json");
        httpRequest.addHeader("Content-Type", "application/json");
        // With a null listener no callback is built, and null is passed to postJson, so the
        // response is not reported to anyone.
        HttpRequest.ResponseCallback responseCallback = listener != null ? new HttpRequest.ResponseCallback() {
            @Override
            public final void onReceive(ChannelResult result, String data) {
                listener.invoke(result, data);
            }
        } : null;
        httpRequest.postJson(params, responseCallback);
    }

    /**
     * Passes null for both location and exposure data, so the body holds only language and the
     * session fields.
     */
    public final void requestAllPromotion(Function2<? super ChannelResult, ? super String, Unit> listener) {
        Logger2.logDebug(TAG, "requestAllPromotion");
        requestPromotion(null, null, listener);
    }

    /**
     * The int location is boxed to a non-null Integer, so "location" is always in the body for
     * this entry point.
     */
    public final void requestLocationPromotion(int location, JSONArray exposureData, Function2<? super ChannelResult, ? super String, Unit> listener) {
        StringBuilder msg = new StringBuilder("requestLocationPromotion : ");
        msg.append(location);
        Logger2.logDebug(TAG, msg.toString());
        requestPromotion(location, exposureData, listener);
    }
}
