/*
 * Builds the Core module's default log context, a map of session, locale, game and device fields
 * keyed through LogKeys. The map is built fresh on each makeDefaultContext call. The environment
 * string from SdkConfig is normalized before it is stored as the zone.
 */
package com.zalvovan.log;

import com.zalvovan.logger.Logger;

import java.util.HashMap;

import zalvovan.session.SdkConfig;

import q3.LogKeys;
import q3.ModuleInfo;

import app.auth.ActivityManager2;
import app.auth.SdkConfiguration;
import app.auth.SessionManager;

import app.adid.SdkUtils;

/**
 * Core 기능에 대한 로그를 보낸다.
 */
public class CoreLog extends Logger {
    /**
     * Maps lowercase store identifiers to short codes. containsKey and get match the exact string,
     * so a differently cased name such as "GooglePlay" is not translated.
     */
    public static HashMap<String, String> platformCodes = new HashMap<String, String>() {
        {
            put("googleplay", "GGL");
            put("kakaomarket", "KKM");
            put("kakaoshop", "KKS");
            put("onestore", "TST");
            put("alipay", "ALP");
            put("weixin", "LTC");
            put("qq", "QQ");
            put("baidu", "BID");
            put("huawei", "LHW");
            put("lenovo", "LLV");
        }
    };

    /**
     * Registers this logger under the module name "Core" with the given module version.
     */
    public CoreLog() {
        super(new ModuleInfo("Core", "4.8.1.3"));
    }

    /**
     * 공통 로그에 들어갈 내용
     */
    @Override
    public HashMap<String, Object> makeDefaultContext() {
        String language = SdkConfig.getLanguage();
        // The match ignores case, so "DEV" and "Dev" both become "cp-dev". Any other value,
        // including null, passes through unchanged.
        if ("dev".equalsIgnoreCase(language)) {
            language = "cp-dev";
        } else if ("real".equalsIgnoreCase(language)) {
            language = "prod";
        }

        // Copied into a final local so the anonymous map initializer below can read it.
        final String zone = language;

        String market = SdkConfig.getDeviceId();
        if (null != market && market.length() > 0) {
            if (platformCodes.containsKey(market)) {
                market = platformCodes.get(market);
            }
        }

        // Each value is read from the session and configuration singletons at call time. A call
        // made before the session is set up records whatever those return at that moment.
        return new HashMap<String, Object>() {
            {
                put(LogKeys.keyOf("playerId"), SessionManager.getInstance().getPlayerId());
                put(LogKeys.keyOf("worldId"), SessionManager.getInstance().getWorld());
                put(LogKeys.keyOf("region"), SessionManager.getInstance().getRegion());
                put(LogKeys.keyOf("zone"), zone);
                put(LogKeys.keyOf("language"), SdkConfiguration.getInstance().getDeviceLocale());
                put(LogKeys.keyOf("joinedCountryCode"), SessionManager.getInstance().getJoinedCountryCode());
                put(LogKeys.keyOf("countryCode"), SessionManager.getInstance().getCountryCode());
                put(LogKeys.keyOf("gameCode"), SdkConfiguration.getInstance().getGameCode());
                put(LogKeys.keyOf("udid"), SdkUtils.getAndroidId(ActivityManager2.getInstance().getContext()));
            }
        };
    }
}
