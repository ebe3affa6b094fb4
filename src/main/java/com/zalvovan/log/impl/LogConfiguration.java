/*
 * Reads logging settings from SessionManager constants and falls back to fixed values when a
 * constant is empty or unusable. The URL getters return null unless the constant is a valid URL,
 * and the key and IV getters return an empty string when a constant is missing. The "diet" checks
 * first read an on/off flag. When it is on, a "logId-detailId" pair is reported as diet unless it
 * appears in an allow list. That list is parsed once from comma-separated constants, or comes from
 * a built-in default when the parsed list is empty.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.webkit.URLUtil;

import app.auth.SessionManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LogConfiguration {
    /**
     * Entries use the "logId-detailId" form that isDietGameLog and isDietPlatformLog build, e.g.
     * log 1 detail 2 gives "1-2".
     */
    private static final Set<String> defaultGameLogs = new HashSet(Arrays.asList(new String[]{"1-2"}));
    private static final Set<String> defaultPlatformLogs = new HashSet(Arrays.asList(new String[]{"1-2"}));
    private static Set<String> originGameLogs = new HashSet();
    private static Set<String> originPlatformLogs = new HashSet();
    /**
     * Once set, the constants are never re-read, so later changes to the origin lists are not
     * picked up.
     */
    private static boolean originLogsLoaded = false;

    private static void loadOriginLogs() {
        if(!originLogsLoaded) {
            String logs = SessionManager.getInstance().getConstant("originGameLog");
            if(!TextUtils.isEmpty(logs)) {
                // Pieces are stored exactly as split, without trimming, so " 4-6" would not match
                // "4-6".
                String[] gameLogIds = logs.split(",");

                for(int i = 0; i < gameLogIds.length; ++i) {
                    originGameLogs.add(gameLogIds[i]);
                }
            }

            logs = SessionManager.getInstance().getConstant("originPlatformLog");
            if(!TextUtils.isEmpty(logs)) {
                String[] platformLogIds = logs.split(",");

                for(int i = 0; i < platformLogIds.length; ++i) {
                    originPlatformLogs.add(platformLogIds[i]);
                }
            }

            // Set even when both constants are empty, leaving both sets empty so the defaults
            // apply from then on.
            originLogsLoaded = true;
        }

    }

    static boolean isMidEnabled() {
        String mid = SessionManager.getInstance().getConstant("mid");
        // parseBoolean is true only for a case-insensitive "true"; null or any other text gives
        // false.
        return Boolean.parseBoolean(mid);
    }

    public static String getIV(int order) {
        // Keys are numbered by order, e.g. order 2 reads "IV_2"; getKey follows the same pattern
        // with "KEY_".
        String iv = SessionManager.getInstance().getConstant("IV_" + order);
        return !TextUtils.isEmpty(iv)?iv:"";
    }

    public static String getKey(int order) {
        String key = SessionManager.getInstance().getConstant("KEY_" + order);
        return !TextUtils.isEmpty(key)?key:"";
    }

    public static String getLogContextUrl() {
        String url = SessionManager.getInstance().getConstant("logContextUrl");
        if(TextUtils.isEmpty(url)) {
            return null;
        } else {
            return URLUtil.isValidUrl(url)?url:null;
        }
    }

    public static String getLogUrl() {
        String url = SessionManager.getInstance().getConstant("secureLogUrl");
        if(TextUtils.isEmpty(url)) {
            return null;
        } else {
            return URLUtil.isValidUrl(url)?url:null;
        }
    }

    public static int getRemoveLogSize() {
        return 1000;
    }

    public static int getSaveLogMaxSize() {
        String data = SessionManager.getInstance().getConstant("saveLogMaxSize");
        if(!TextUtils.isEmpty(data)) {
            int blockCount;
            try {
                blockCount = Integer.parseInt(data);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 50000;
            }

            // The constant counts blocks of 50: "20" gives 1000, "0" or a negative gives 50, and
            // anything above 1000 gives 50000, the same as the empty or unparseable fallback.
            return blockCount < 1?50:(blockCount > 1000?50000:blockCount * 50);
        } else {
            return 50000;
        }
    }

    public static int getSendLogCount() {
        return 50;
    }

    public static boolean isDietGameLog() {
        String data = SessionManager.getInstance().getConstant("useDietGameLogInCountry");
        // A non-empty country constant wins even when it reads "false"; only when it is empty is
        // the general constant consulted, and if both are empty the result is false.
        return !TextUtils.isEmpty(data)?Boolean.parseBoolean(data):((!TextUtils.isEmpty(data = SessionManager.getInstance().getConstant("useDietGameLog"))?Boolean.parseBoolean(data):false));
    }

    public static boolean isDietGameLog(int logId, int detailId) {
        if(isDietGameLog()) {
            loadOriginLogs();
            String newLogId = (new StringBuilder()).append(logId).append("-").append(detailId).toString();
            // Example with diet on and no origin list configured: "1-2" is in the default set and
            // returns false, while "4-6" returns true.
            return originGameLogs.isEmpty()?!defaultGameLogs.contains(newLogId):!originGameLogs.contains(newLogId);
        } else {
            return false;
        }
    }

    public static boolean isDietPlatformLog() {
        String data = SessionManager.getInstance().getConstant("useDietPlatformLogInCountry");
        // Same precedence as the game check: the country constant first, then the general one,
        // then false.
        return !TextUtils.isEmpty(data)?Boolean.parseBoolean(data):((!TextUtils.isEmpty(data = SessionManager.getInstance().getConstant("useDietPlatformLog"))?Boolean.parseBoolean(data):false));
    }

    public static boolean isDietPlatformLog(int logId, int detailId) {
        if(isDietPlatformLog()) {
            loadOriginLogs();
            String newLogId = (new StringBuilder()).append(logId).append("-").append(detailId).toString();
            // Same rule as the game variant, using the platform allow list and default.
            return originPlatformLogs.isEmpty()?!defaultPlatformLogs.contains(newLogId):!originPlatformLogs.contains(newLogId);
        } else {
            return false;
        }
    }
}
