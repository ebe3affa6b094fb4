/*
 * Routes SDK log output to Android Logcat and, optionally, to a timestamped trace file. API-call
 * logs (called, return, callback) print a formatted header to Logcat at info level without any
 * debug check and send header plus arguments to the trace file. HTTP logs and the leveled logs are
 * gated by SdkConfig.isDebugMode, except errors, which always print. Every Logcat write goes
 * through printChunked, which splits long messages into 3000-character pieces, and trace-file
 * writes go through print, which the static enabled flag switches on.
 */
package zalvovan.session;

import android.text.TextUtils;
import android.util.Log;

import app.auth.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class Logger2 {

    /**
     * Process-wide switch for trace-file output only; Logcat output never consults it.
     */
    public static boolean enabled = false;

    public static void logCalled(String tag, String argFormat) {
        // Logging: Called
        String logTag = "GameSdk API";
        String header = formatTag(tag, "called");
        printChunked(logTag, "i", header);
        // TextUtils.isEmpty treats null and "" alike, so with no arguments only the header reaches
        // the trace file.
        String log = TextUtils.isEmpty(argFormat) ? header : header + "\n" + argFormat;
        print(log);
    }

    public static void logReturn(String tag, String argFormat) {
        // Logging: Return
        String logTag = "GameSdk API";
        String header = formatTag(tag, "return");
        printChunked(logTag, "i", header);
        String log = TextUtils.isEmpty(argFormat) ? header : header + "\n" + argFormat;
        print(log);
    }

    public static void logCallback(String tag, String argFormat) {
        // Logging: Callback
        String logTag = "GameSdk API";
        String header = formatTag(tag, "callback");
        printChunked(logTag, "i", header);
        String log = TextUtils.isEmpty(argFormat) ? header : header + "\n" + argFormat;
        print(log);
    }

    /**
     * httpIndex becomes part of the Logcat tag, e.g. 7 gives "GameSdk-Http-7", so request,
     * response and warning lines sharing an index share a tag.
     */
    public static void logHttpRequest(int httpIndex, String method, String url, Object headers, Object postData) {
        if (SdkConfig.isDebugMode()) {
            String log = formatRequest(httpIndex, method, url, headers, postData);
            printChunked("GameSdk-Http-" + httpIndex, "d", log);
            print(log);
        }
    }

    public static void logHttpResponse(int httpIndex, String method, String url, String jsonData) {
        if (SdkConfig.isDebugMode()) {
            String log = formatResponseData(httpIndex, method, url, jsonData);
            printChunked("GameSdk-Http-" + httpIndex, "d", log);
            print(log);
        }
    }

    public static void logHttpWarning(int httpIndex, String method, String url, String error) {
        if (SdkConfig.isDebugMode()) {
            String log = formatResponseError(httpIndex, method, url, error);
            printChunked("GameSdk-Http-" + httpIndex, "w", log);
            print(log);
        }
    }

    // sdk log function
    // D level
    public static void logDebug(String tag, String message) {
        if (SdkConfig.isDebugMode()) {
            // The caller info from TraceLog is appended to the message itself, so it is part of
            // what gets chunked.
            printChunked(tag, "d", message + TraceLog.getInstance().getCallerInfo());
        }
    }

    // V level
    public static void logVerbose(String tag, String message) {
        if (SdkConfig.isDebugMode()) {
            printChunked(tag, "v", message + TraceLog.getInstance().getCallerInfo());
        }
    }

    // E level
    public static void logError(String tag, String message) {
        // Unlike the other levels, errors are printed even when debug mode is off.
        printChunked(tag, "e", message + TraceLog.getInstance().getCallerInfo());
    }

    // I level
    public static void logInfo(String tag, String message) {
        if (SdkConfig.isDebugMode()) {
            printChunked(tag, "i", message + TraceLog.getInstance().getCallerInfo());
        }
    }

    // W level
    public static void logWarning(String tag, String message) {
        if (SdkConfig.isDebugMode()) {
            printChunked(tag, "w", message + TraceLog.getInstance().getCallerInfo());
        }
    }

    private static void print(String message) {
        if (enabled) {
            TraceLog.getInstance().writeWithTimestamp(message);
        }
    }

    // private methods ================
    // format output give the tag
    private static String formatTag(String tag, String callType) {
        // %-25s left-aligns the tag padded to 25 characters and %10s right-aligns the call type in
        // 10, so "called" gets four leading spaces and headers line up in columns; longer tags are
        // not cut, only pushed right.
        return String.format("[API] ===  %-25s %10s  ===", tag, callType);
    }

    private static String formatResponseError(int httpIndex, String method, String url, String error) {
        return String.format("[%d] <Response-%s> %s\nerror : %s", httpIndex, method,  url, error);
    }

    private static String formatResponseData(int httpIndex, String method, String url, String jsonData) {
        return String.format("[%d] <Response-%s> %s\nResponseData : %s", httpIndex, method, url, jsonData);
    }

    private static String formatRequest(int httpIndex, String method, String url, Object headers, Object postData) {
        return String.format(
                "[%d] <Request-%s> %s\n======= Http Headers =======\n%s\n======= Http Params =======\n%s",
                httpIndex, method, url, headers, postData);
    }

    /**
     * The flag must be one of the five lowercase letters; any other value matches no case and
     * nothing is logged.
     */
    public static void printChunked(String tag, String flag, String message) {
        // logs the message in chunks of 3000 characters at the level given by flag
        switch (flag){
            case "d":
            {
                printLn(tag, message, Log::d);
                break;
            }
            case "i":
            {
                printLn(tag, message, Log::i);
                break;
            }
            case "v":
            {
                printLn(tag, message, Log::v);
                break;
            }
            case "w":
            {
                printLn(tag, message, Log::w);
                break;
            }
            case "e":
            {
                printLn(tag, message, Log::e);
                break;
            }
        }
    }

    /**
     * A BiFunction with an Integer result fits the Log.d/i/v/w/e method references, which take tag
     * and message and return an int; that return value is dropped.
     */
    private static void printLn(String tag, String message, BiFunction<String, String, Integer> logger) {
        Iterable<String> chunks = splitChunks(message, 3000);
        for (String chunk : chunks) {
            logger.apply(tag, chunk);
        }
    }

    private static List<String> splitChunks(String message, int chunkSize) {

        List<String> result = new ArrayList<String>();

        // Null or empty messages yield no pieces, so nothing is printed for them, not even an
        // empty line.
        if (TextUtils.isEmpty(message)) {
            return result;
        }

        // One piece per started chunk. Example: 6500 characters give pieces 0–3000, 3000–6000 and
        // 6000–6500; 6000 characters give two.
        for (int index = 0; index * chunkSize < message.length(); index++) {
            int start = index * chunkSize;
            int end = Math.min((index + 1) * chunkSize, message.length());
            String piece = message.substring(start, end);
            result.add(piece);
        }

        return result;
    }
}
