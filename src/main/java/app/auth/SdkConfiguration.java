/*
 * Holds the SDK settings read from the nmconfiguration XML resource, plus values set in code or
 * from a stored query string that take precedence over them. load parses the resource through
 * parseXmlConfig into plain fields, while setters and applyCustomValue write into a separate
 * overrides object; each getter returns the override when it is non-null and the XML value
 * otherwise. validateConfiguration checks the effective game code and zone and then the manifest
 * permissions. setLanguage changes the process default Locale and the current activity's resource
 * configuration. Several methods fetch their Context from ActivityManager2 and log and return when
 * it is null.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.logger.Logger;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import app.adid.SdkUtils;
import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;
import app.storage.SdkPreferences;

/***
 * SDK 환경변수.
 * res/xml/nmconfiguration.xml 기반으로 설정한다.
 * zone, market, gameCode 정보를 조회 할수 있음.
 */
public class SdkConfiguration {
    public static final String TAG = "o3.f";

    // set by xml value
    private String gameCode;
    /**
     * These fields hold values parsed from the XML resource, starting at the defaults used when a
     * tag is absent.
     */
    private String zone;
    @Deprecated
    private String gmc2Url;
    /**
     * This becomes true only after parseXmlConfig reaches the end of the document without an
     * exception, so load tries again after a skipped or failed parse.
     */
    private boolean          initialized = false;
    private boolean          useLog      = false;
    private boolean          usePush     = true;
    private String           market      = "googleplay";
    /**
     * The default is 15 seconds. The XML value replaces it only when it is all digits and greater
     * than zero.
     */
    private int              httpTimeOutSec = 15;
    private String           version        = "1";
    private SdkConfig.Region sdkType        = SdkConfig.Region.Default;
    /**
     * Any XML text other than false, compared ignoring case, leaves this true.
     */
    private boolean          useAdvertisingId = true;

    /**
     * 코드를 이용해 Override 를 지원하기 위한 클래스
     */
    private class ConfigOverrides {
        // xml 설정값을 덮어쓰기 위한 용도
        private String           gameCode;
        /**
         * Boxed types let null mean not set, so getters can tell an explicit false or 0 from no
         * override.
         */
        private Boolean          useLog;
        private Boolean          usePush;
        private String           zone;
        private String           market;
        private Integer          httpTimeOutSec;
        private String           version;
        private SdkConfig.Region sdkType;
        private Boolean          useAdvertisingId;
    }

    /**
     * One overrides object serves the singleton for its whole lifetime, and load never touches it,
     * so values set in code survive a later load.
     */
    private ConfigOverrides overrides = new ConfigOverrides();

    /**
     * The holder idiom creates the instance when getInstance first touches this class, and JVM
     * class initialisation yields a single instance across threads.
     */
    private static class InstanceHolder {
        static final SdkConfiguration INSTANCE = new SdkConfiguration();
    }

    private SdkConfiguration() {}

    public static SdkConfiguration getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Set Game Code
     *
     * @param gameCode issued game code
     */
    public void setGameCode(String gameCode) {
        // This is stored as an override, so it wins over the XML gameCode regardless of whether
        // load runs before or after.
        overrides.gameCode = gameCode;
    }

    public void setVersion(String version) {
        overrides.version = version;
    }

    /**
     * set useLog
     */
    public void setUseLog(boolean useLog) {
        applyUseLog(useLog, false);
    }

    /**
     * With force false, a zone equal to real (ignoring case) blocks the change and leaves both the
     * override and the Logger configuration untouched; with force true the zone is not checked.
     * setUseLog passes false, while disableLogInRealZone and the dynamic useLog key pass true.
     */
    private void applyUseLog(boolean useLog, boolean force) {
        boolean isRealZone = false;
        String zone = getZone();
        if (!force && !TextUtils.isEmpty(zone)) {
            if (zone.equalsIgnoreCase("real")) {
                isRealZone = true;
            }
        }

        if (isRealZone) {
            Logger2.logWarning(TAG, "setUseLog not available in real zone");
            return;
        }
        overrides.useLog = useLog;
        // The override only changes what isUseLog reports; this call also pushes the value into
        // the Logger configuration.
        Logger.getConfig().setLogAll(useLog);
    }

    /**
     * set usePush
     */
    public void setUsePush(boolean usePush) {
        overrides.usePush = usePush;
    }

    /**
     * Set Zone information
     *
     * @param zone issued zone
     */
    public void setZone(String zone) {
        overrides.zone = zone;
    }

    /**
     * Apply Full Locale specified by the device setting.
     * @return If the current locale is the same specified by the device, this returns False. Otherwise, this returns True after changing Full Locale.
     */
    public boolean applyDeviceLanguage() {
        // This passes the stored device locale. If that is empty, setLanguage falls back to the
        // stored default language.
        return setLanguage(getDeviceLocale());
    }

    /**
     * Set Language
     *
     * @param languageCode supported language code,
     *                     <br>e.g.) Set English to EN_US, and Command Korean to ko_KR
     *                     @see {@link #getDeviceLocale()}, {@link #getDefaultLanguage()}.
     * @return If Full Locale to be changed and the current one are the same, this returns false. Otherwise, this returns true after changing it.
     */
    public boolean setLanguage(String languageCode) {
        Context context = ActivityManager2.getInstance().getContext();

        String language = languageCode;
        // Null or empty input falls back to the stored default language. If that is empty too,
        // nothing changes and false is returned.
        if( TextUtils.isEmpty(language))
            language = SdkPreferences.getDefaultLanguage(context);

        if (TextUtils.isEmpty(language)) {
            Logger2.logError(TAG, "language is null or empty");
            return false;
        }

        // Dashes become underscores so en-us and en_us parse the same way. For example, en-us
        // becomes en_us, splits into en and us, and yields a Locale with language en and country
        // US.
        language = language.replace("-", "_");
        Logger2.logVerbose(TAG, "language  : " + language);

        String[] tokens = language.split("_");
        Locale localeSelected = null;
        if (1 == tokens.length) {
            localeSelected = new Locale(tokens[0]);
        } else if (2 == tokens.length) {
            localeSelected = new Locale(tokens[0], tokens[1].toUpperCase(Locale.getDefault()));
        } else {
            Logger2.logVerbose(TAG, "split.length : " + tokens.length);
            Logger2.logError(TAG, "error occured");
        }

        if (null == localeSelected) {
            Logger2.logDebug(TAG, "locale is null. set default.");
            localeSelected = Locale.getDefault();
        }

        Logger2.logVerbose(TAG, "get Language : " + localeSelected.getLanguage());
        Logger2.logVerbose(TAG, "get Country : " + localeSelected.getCountry());

        // The comparison uses the normalised input string, not localeSelected, and ignores case.
        // With default en_US and input en-us, en_us matches and false is returned before anything
        // changes. For a three-part input the raw string is still compared, so true can be
        // returned even though the default Locale stays the same.
        if (Locale.getDefault().toString().equalsIgnoreCase(language)) {
            Logger2.logVerbose(TAG, "Equal locale return.");
            return false;
        }

        // This changes the JVM-wide default Locale, which every later Locale.getDefault() call
        // sees, including the country upper-casing above on the next call.
        Locale.setDefault(localeSelected);

        ActivityManager2 activityManager = ActivityManager2.getInstance();
        Activity activity = activityManager.getActivity();

        // ActivityManager2 must hold an Activity at this point, or this throws. The configuration
        // read from the context's resources is pushed into the activity's base context.
        context          = activityManager.getContext();
        Configuration conf = context.getResources().getConfiguration();
        conf.locale      = localeSelected;
        activity.getBaseContext().getResources().updateConfiguration(conf, activity.getResources().getDisplayMetrics());

        Logger2.logVerbose(TAG, "Locale.getDefault().toString() : " + Locale.getDefault());
        return true;
    }

    /**
     * nmconfiguration.xml 의 값을 검증한다.<br>
     */
    public boolean validateConfiguration() {
        // Checks stop at the first failure: missing game code, then missing zone, then a zone
        // other than dev, beta, alpha or real (ignoring case). Only when all of these pass is the
        // permission check's result returned; otherwise the result is false.
        boolean result = false;
        if (TextUtils.isEmpty(getGameCode())) {
            StringBuffer msg = new StringBuffer();
            msg.append("gameCode is not setting.\n");
            msg.append("<!-- set your issued gameCode -->\n");
            msg.append("<gameCode>banana</gameCode>");
            Logger2.logError(TAG, msg.toString());
        } else if (TextUtils.isEmpty(getZone())) {
            StringBuffer msg = new StringBuffer();
            msg.append("zone is not setting.\n");
            msg.append("<!-- dev, real -->\n");
            msg.append("<zone>real</zone>");
            Logger2.logError(TAG, msg.toString());
        } else {
            Logger2.logVerbose(TAG, "check zone");

            String zone = getZone();
            if (zone.equalsIgnoreCase("dev") || zone.equalsIgnoreCase("beta") || zone.equalsIgnoreCase("alpha") || zone.equalsIgnoreCase("real")) {
                // This reads the XML market field rather than getMarket, and it fills an empty
                // value with googleplay, so validation also restores that default.
                if (TextUtils.isEmpty(market)) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("nmconfiguration.xml is wrong.\n");
                    msg.append("market is not setting.\n");
                    msg.append("<!-- googleplay, onestore, facebook, kakaomarket, marblestore, ljsdk -->\n");
                    msg.append("<market>googleplay</market>");
                    Logger2.logWarning(SdkConfiguration.TAG, msg.toString());
                    market = "googleplay";
                }

                result = checkManifestPermissions();
            } else {
                Logger2.logError(SdkConfiguration.TAG, "zone is wrong : " + zone);
            }
        }
        return result;
    }
    /**
     * load dynamic configuration.
     */
    public void loadDynamicConfig() {
        String dynamicConfig;
        // This reads the query string stored through SdkPreferences and applies each key through
        // applyCustomValue. A null context only logs a warning.
        Context context = ActivityManager2.getInstance().getContext();
        if (null == context) {
            Logger2.logWarning(TAG, "context is null");
        } else {
            dynamicConfig = SdkPreferences.getDynamicConfig(context);
            parseDynamicConfig(dynamicConfig);
        }
    }

    /**
     * real zone 에서는 로그를 끈다.
     */
    public void disableLogInRealZone() {
        // Logging is forced off when the effective zone is real (ignoring case). Force is required
        // because applyUseLog would otherwise refuse any change in that zone.
        boolean disable = false;
        String zone = getZone();
        if (!TextUtils.isEmpty(zone)) {
            if (zone.equalsIgnoreCase("real")) {
                disable = true;
            }
        }
        if (disable) {
            applyUseLog(false, true);
        }
    }

    public void disablePushInNChina() {
        // This compares the XML-loaded sdkType field directly, so an sdkType override does not
        // affect the check. A match sets the push override to false.
        if (sdkType == SdkConfig.Region.NChina) {
            setUsePush(false);
        }
    }

    // region *****   getter
    public String getDefaultLanguage() {
        return SdkPreferences.getDefaultLanguage(ActivityManager2.getInstance().getContext());
    }

    public String getGameCode() {
        // Each getter below follows this rule: a non-null override wins, otherwise the XML value
        // or its field default is returned. For example, XML zone dev plus setZone(real) reports
        // real.
        if (overrides.gameCode != null) {
            return overrides.gameCode;
        }
        return gameCode;
    }

    public int getHttpTimeOutSec() {
        if (overrides.httpTimeOutSec != null) {
            return overrides.httpTimeOutSec;
        }
        return httpTimeOutSec;
    }

    /**
     * locale 정보를 반환한다.
     */
    public String getDeviceLocale() {
        return SdkPreferences.getDeviceLocale(ActivityManager2.getInstance().getContext());
    }

    public String getVersion() {
        if (overrides.version != null) {
            return overrides.version;
        }
        return version;
    }
    public String getMarket() {
        if (overrides.market != null) {
            return overrides.market;
        }
        return market;
    }
    public SdkConfig.Region getSdkType() {
        if (overrides.sdkType != null) {
            return overrides.sdkType;
        }
        return sdkType;
    }
    public boolean isUseAdvertisingId() {
        if (overrides.useAdvertisingId != null) {
            return overrides.useAdvertisingId;
        }
        return useAdvertisingId;
    }
    /**
     * get useLog
     */
    public boolean isUseLog() {
        if (overrides.useLog != null) {
            return overrides.useLog;
        }
        return useLog;
    }
    public boolean isUsePush() {
        if (overrides.usePush != null) {
            return overrides.usePush;
        }
        return usePush;
    }
    public String getZone() {
        if (overrides.zone != null) {
            return overrides.zone;
        }
        return zone;
    }
    // endregion *****   getter

    /**
     * 설정값을 문자열로 반환한다.
     */
    @Override
    public String toString() {
        // This prints the XML-loaded fields rather than the overrides, so values set in code do
        // not appear here. logConfiguration shows the effective values instead.
        return "ConfigurationImpl{"
                + "GameCode=" + gameCode + ", "
                + "Zone=" + zone + ", "
                + "Market=" + market + ", "
                + "UseLog=" + useLog + ", "
                + "HttpTimeOutSec=" + httpTimeOutSec + ", "
                + "UsePush=" + usePush + ", "
                + "GMC2Url=" + gmc2Url + ", "
                + "sdkType=" + sdkType.name() + ", "
                + "useAdvertisingId=" + useAdvertisingId + "}";
    } // end method


    /**
     * The method is synchronized and guarded by initialized, so once a parse succeeds, later calls
     * return at once. A null context, a missing resource or a parse exception leaves initialized
     * false, so a later call tries again.
     */
    public synchronized void load() {
        if (initialized) {
            return;
        }

        Context context = ActivityManager2.getInstance().getContext();
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        // getIdentifier returns 0 when the app package has no xml resource named nmconfiguration.
        int configurationId = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        if (configurationId == 0) {
            Logger2.logError(TAG, "res/xml/nmconfiguration.xml file is not found.");
            return;
        }

        XmlResourceParser parser = context.getResources().getXml(configurationId);
        try {
            parseXmlConfig(parser);
        } finally {
            // The parser is closed even when parsing throws.
            parser.close();
        }
    }

    public void logConfiguration() {
        // This uses the getters, so overrides are shown, but only GameCode, Zone, Market and
        // UseLog are listed.
        Log.i("ZalvovanS", "ZalvovanS SDK version "+SdkConfig.getVersion());
        Log.i("ZalvovanS", new StringBuffer()
            .append("<<< Configuration Start >>>")
            .append("\n    GameCode : ")
            .append(getGameCode())
            .append("\n    Zone : ")
            .append(getZone())
            .append("\n    Market : ")
            .append(getMarket())
            .append("\n    UseLog : ")
            .append(isUseLog())
            .append("\n<<< Configuration End >>>")
            .append("\n")
            .toString());
    }

    // xml 설정값을 파싱한다.
    private void parseXmlConfig(XmlPullParser xmlPullParser) {
        // tagName keeps the most recent start tag, and each TEXT event assigns to the field
        // matching it, ignoring case; unknown tags are skipped. For example, <zone>dev</zone> sets
        // zone to dev.
        String tagName = null;

        try {
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG :
                        tagName = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT :
                        if (true == tagName.equalsIgnoreCase("gameCode")) {
                            gameCode = xmlPullParser.getText();
                        } else if (true == tagName.equalsIgnoreCase("zone")) {
                            zone = xmlPullParser.getText();
                        } else if (true == tagName.equalsIgnoreCase("market")) {
                            market = xmlPullParser.getText();
                        } else if (true == tagName.equalsIgnoreCase("useLog")) {
                            useLog = Boolean.parseBoolean(xmlPullParser.getText());
                        } else if (true == tagName.equalsIgnoreCase("usePush")) {
                            usePush = Boolean.parseBoolean(xmlPullParser.getText());
                        } else if (true == tagName.equalsIgnoreCase("httpTimeOutSec")) {
                            String value = xmlPullParser.getText();

                            // isDigitsOnly rejects signs, so -5 is logged as not digits. The value
                            // 0 passes this check and is refused by the positive test below. A
                            // digit string too long for an int makes parseInt throw, which ends
                            // the whole parse in the outer catch.
                            if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
                                Logger2.logError(TAG, "httpTimeOutSec is null or empty or not digits");
                            } else {
                                int timeout = Integer.parseInt(value);
                                if (timeout > 0) {
                                    httpTimeOutSec = timeout;
                                } else {
                                    Logger2.logError(TAG, "httpTimeOutSec <= 0");
                                }
                            }
                        } else if (true == tagName.equalsIgnoreCase("gmc2Url")) {
                            gmc2Url = xmlPullParser.getText();
                        } else if (true == tagName.equalsIgnoreCase("SDKType")) {
                            sdkType = SdkConfig.Region.fromString(xmlPullParser.getText());
                        } else if (tagName.equalsIgnoreCase("useAdvertisingId")) {
                            String strUse = xmlPullParser.getText();
                            // Only the text false, ignoring case, disables the advertising ID;
                            // empty or any other text sets true.
                            if (!TextUtils.isEmpty(strUse) && strUse.equalsIgnoreCase("false")) {
                                useAdvertisingId = false;
                            } else {
                                useAdvertisingId = true;
                            }
                        }
                        break;

                    default :
                        break;
                } // end switch
                event = xmlPullParser.next();
            } // end while
            // This is reached only when END_DOCUMENT arrives without an exception.
            initialized = true;

        } catch (Exception e) {
            // Any exception stops parsing midway. Fields assigned before it keep their values, and
            // initialized stays false, so load can run the parse again.
            Logger2.logWarning(SdkConfiguration.TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
    } // end method


    /**
     * dynamic configuration 값을 적용 한다.
     * runtime 중에 값이 변경될 수 있다.
     *
     * @param queryParams  [key=value]&[key=value]
     */
    private void parseDynamicConfig(String queryParams) {
        // For example, zone=dev&useLog=true yields key zone with value dev, then key useLog with
        // value true. A pair without =, such as useLog alone, passes a null value that
        // applyCustomValue rejects. In a=b=c only b is used as the value.
        Log.v(TAG, "initDynamicConfigurationValue : " + queryParams);
        if (TextUtils.isEmpty(queryParams)) {
            return ;
        }

        String[] params = queryParams.split("&");
        String[] keyvalue = null;

        for (String param : params) {
            keyvalue = param.split("=");
            applyCustomValue(keyvalue[0], keyvalue.length > 1 ? keyvalue[1] : null);
        }
    }

    /**
     * 동적인 설정값중 로그설정값을 변경해야하는 곳에서는 이 메소드를 이용하도록 한다.
     */
    private void applyCustomValue(String key, String value) {
        // This recognises zone, useLog and useTraceLog, ignoring case. zone goes through setZone
        // as an override, and useLog is forced so it applies even in the real zone. useTraceLog
        // sets the static Logger2.enabled flag. Boolean.parseBoolean treats any text other than
        // true (ignoring case) as false.
        if (TextUtils.isEmpty(key)) {
            Log.w(TAG, "key is null or empty");
            return ;
        }
        if (TextUtils.isEmpty(value)) {
            Log.w(TAG, "value is null or empty");
            return ;
        }
        if (key.equalsIgnoreCase("zone")) {
            setZone(value);
            Log.d(TAG, "Set custom configuration. "+key+" : "+value);
        } else if (key.equalsIgnoreCase("useLog")) {
            boolean useSdkLog = Boolean.parseBoolean(value);
            applyUseLog(useSdkLog, true);
            Log.d(TAG, "Set custom configuration. "+key+" : "+value);
        } else if (key.equalsIgnoreCase("useTraceLog")) {
            boolean useTraceLog = Boolean.parseBoolean(value);
            Log.d(TAG, "set " + key + " : "+value);
            Logger2.enabled = useTraceLog;
        } else {
            Log.w(TAG, "Wrong key name key : "+key+", value : "+value);
        }
    }

    public void persistLocale() {
        // This stores the current default Locale string, e.g. ko_KR, which setLanguage may have
        // just changed.
        SdkPreferences.setLocale(ActivityManager2.getInstance().getContext(), Locale.getDefault().toString());
    }


    /**
     * Only ACCESS_NETWORK_STATE, INTERNET and VIBRATE decide the result; the push permission and
     * the push icon only produce warnings. Each missing permission adds a uses-permission line,
     * and the message is closed and logged once when at least one is missing.
     */
    private boolean checkManifestPermissions() {
        boolean result = true;

        Context context = ActivityManager2.getInstance().getContext();
        if (null == context) {
            Logger2.logError(TAG, "context is null");
            return false;
        }
        if (!SdkUtils.hasPermission(context, "com.google.android.c2dm.permission.RECEIVE")) {
            Logger2.logWarning(TAG, "com.google.android.c2dm.permission.RECEIVE\" permission denied");
        }
        // android 5.0 이상, push 아이콘 체크
        checkPushIcon();

        StringBuffer msg = new StringBuffer();
        msg.append("Check AndroidManifest.xml\n");
        msg.append("<manifest>\n");
        msg.append("   <application>\n");

        if (!SdkUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            msg.append("       <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />\n");
            result = false;
        }

        if (!SdkUtils.hasPermission(context, "android.permission.INTERNET")) {
            msg.append("       <uses-permission android:name=\"android.permission.INTERNET\" />\n");
            result = false;
        }

        if (!SdkUtils.hasPermission(context, "android.permission.VIBRATE")) {
            msg.append("       <uses-permission android:name=\"android.permission.VIBRATE\" />\n");
            result = false;
        }

        if (!result) {
            msg.append("   </application>\n");
            msg.append("</manifest>");
            Logger2.logError(TAG, msg.toString());
        }
        return result;
    }

    /**
     * android 5.0 이상, push 아이콘이 있는지 체크
     */
    private void checkPushIcon(){
        Context context = ActivityManager2.getInstance().getContext();
        if (null == context) {
            Logger2.logError(TAG, "context is null");
            return;
        }

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // This compares the app's targetSdkVersion with API 21; older targets skip the icon
            // lookup.
            if(android.os.Build.VERSION_CODES.LOLLIPOP <= info.targetSdkVersion){
                int resId = SdkUtils.getDrawableId(context, "push_icon");
                if(resId == 0){
                    Logger2.logWarning(TAG, "\"push_icon\" is not contations at res. please check your resources");
                }else{
                    Logger2.logVerbose(TAG, "\"push_icon\" founded");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
