/*
 * Static front for configuration values held by the SdkConfiguration singleton. Its getters and
 * setters read and write that instance, so a change made here is seen by every other user of it.
 * It also carries the SDK's fixed version string, a region enum, and two mutable static settings.
 */
package zalvovan.session;

import android.text.TextUtils;

import java.util.Locale;

import app.auth.SdkConfiguration;

public class SdkConfig {
    //region type
    public static enum Region
    {
        Default,
        NChina;

        /**
         * Matches names case-insensitively; null, empty or unknown text falls back to Default,
         * e.g. "NCHINA" or "nchina" give NChina and "eu" gives Default.
         */
        public static Region fromString(String region) {
            if (TextUtils.isEmpty(region)) {
                return Region.Default;
            }

            for (Region each : values()){
                if (each.name().toLowerCase(Locale.ENGLISH).equals(region.toLowerCase(Locale.ENGLISH))) {
                    return each;
                }
            }

            return Region.Default;
        }
    }
    //endregion

    //region methods
    public static int themeId = android.R.style.Theme_Translucent_NoTitleBar;

    public static boolean loggingEnabled = true;

    public static String getClientId() {
        return SdkConfiguration.getInstance().getGameCode();
    }

    public static int getHttpTimeOutSec() {
        return SdkConfiguration.getInstance().getHttpTimeOutSec();
    }

    public static String getServerUrl() {
        return SdkConfiguration.getInstance().getVersion();
    }

    /**
     * get 'this' SDK's short version string (major.minor, eg. "4.8")
     */
    public static String getShortVersion() {
        // The dot is escaped because split takes a regex; the string yields four tokens and the
        // first two are joined back with a dot.
        String[] tokens = "4.8.1.3".split("\\.");
        return tokens[0] + "." + tokens[1];
    }

    public static String getDeviceId() {
        return SdkConfiguration.getInstance().getMarket();
    }

    public static Region getRegion() {
        return SdkConfiguration.getInstance().getSdkType();
    }

    public static String getVersion() {
        return "4.8.1.3";
    }

    public static boolean isDebugMode() {
        return SdkConfiguration.getInstance().isUseLog();
    }

    public static boolean isUsePush() {
        return SdkConfiguration.getInstance().isUsePush();
    }

    public static String getLanguage() {
        return SdkConfiguration.getInstance().getZone();
    }

    public static void setClientId(String clientId) {
        SdkConfiguration.getInstance().setGameCode(clientId);
    }

    public static void setDebugMode(boolean isDebugMode) {
        SdkConfiguration.getInstance().setUseLog(isDebugMode);
    }

    public static void setLanguage(String zone) {
        SdkConfiguration.getInstance().setZone(zone);
    }
    //endregion
}
