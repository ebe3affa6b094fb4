/*
 * Turns game and platform log events into JSON records and posts them, gzip-compressed, to the URL
 * from LogConfiguration; failed batches go to a reprocessing thread. Work enters through
 * enqueueGameLog or onReceived and runs on LogThread. Each event passes through logGameEvent or
 * the platform branch, then buildLogData or buildLogPayload, then dispatchLog, sendLogs,
 * sendLogBatch and postLog. A failed send goes back through addRetryInfo into reprocessLog. The
 * two state fields are shared by all of these: they choose the record format and the context key.
 * reprocessLog only hands records to the thread, which startReprocessLog starts.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.text.TextUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import zalvovan.session.Logger2;
import zalvovan.session.ChannelResult;

import app.auth.ActivityManager2;
import app.auth.SdkConfiguration;
import app.auth.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkRequest;

import app.kit.Kit;
import app.kit.Message2;

import app.adid.SdkUtils;

public class LogManager implements Kit {
    private static final String TAG = "LogManager";

    /**
     * Chooses how listed game logs are built and keyed. States 0 and 1 give the full payload with
     * "origin", and 2 gives the light entry with a CommonLogManager key. For any other value,
     * buildLogData returns null, and dispatchLog then drops the record with a warning.
     */
    private int gameLogState = 0;
    /**
     * Same role as gameLogState, but read only by the platform branch of onReceived.
     */
    private int platformLogState = 0;
    /**
     * Created with the manager but not started here; startReprocessLog starts it.
     */
    private LogReprocessingThread reprocessingThread = new LogReprocessingThread();

    private LogManager() {
    }

    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class loading
     * makes that creation happen once even across threads.
     */
    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    /**
     * Result of one POST. reason is null on success; otherwise it is a short tag or an HTTP
     * status, which addRetryInfo stores in each record.
     */
    private interface SendLogDataListener {
        void onSend(boolean success, String reason);
    }

    /**
     * Wraps one record in a one-element array so single events use the same batch path as retries.
     * A null record, from a failed build or unknown state, stops here.
     */
    private void dispatchLog(int state, String logContext, JSONObject logData) {
        if (logData == null) {
            Logger2.logWarning(TAG, "logData is null");
            return;
        }

        JSONArray logs = new JSONArray();
        logs.put(logData);

        // State no longer changes the sending itself; it only matters for format and key, which
        // were chosen before this call.
        if (state == 0 || state == 1 || state == 2) {
            sendLogs(logContext, logs);
        } else {
            Logger2.logWarning(TAG, "unknown log state");
        }
    }

    /**
     * Any state other than 2, and any unknown log type, falls back to "origin", which sendLogBatch
     * takes to mean no I_NMLogContextKey field. Type 0 means game and 1 means platform.
     */
    private String getLogContextKey (int state, int logType) {
        if (state == 0 || state == 1) {
            return "origin";
        }
        else if (state == 2) {
            switch (logType) {
                case 0:
                    return CommonLogManager.getInstance().getGameLogContextKey();
                case 1:
                    return CommonLogManager.getInstance().getPlatformLogContextKey();
                default:
                    Logger2.logWarning(TAG, "unknown log type");
                    return "origin";
            }
        }
        else {
            Logger2.logWarning(TAG, "unknown log state");
            return "origin";
        }
    }

    /**
     * Encodes the text as UTF-8 and gzips it in memory. If a write fails, the exception is only
     * printed and the bytes written so far are returned.
     */
    private byte[] gzipCompress(String source) {
        ByteArrayOutputStream gzipStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;
        try {
            gzipOutputStream = new GZIPOutputStream(gzipStream);
            gzipOutputStream.write(source.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing is what finishes the gzip stream and writes its trailer, so the buffer
                // is read only after this close.
                if (gzipOutputStream != null) gzipOutputStream.close();
            } catch (IOException e) {
            }
        }
        return gzipStream.toByteArray();
    }

    /**
     * Returns copies, so the caller's array is left as it was. Each copy is rebuilt from its own
     * text, which makes nested objects independent too. A null list gives an empty array, and an
     * empty reason returns the same array unchanged. A record that fails to parse is left out, so
     * the result can be shorter.
     */
    private JSONArray addRetryInfo(JSONArray logs, String reason) {
        if (logs == null) return new JSONArray();
        if (TextUtils.isEmpty(reason)) return logs;

        final String retryCountKey = "I_RetryCount";
        final String retryReasonKey = "I_RetryReason";

        JSONArray newLogs = new JSONArray();

        for (int i = 0; i < logs.length(); ++i) {
            try {
                JSONObject logData = logs.getJSONObject(i);
                JSONObject newLogData = new JSONObject(logData.toString());
                // A record's first failure sets the count to 1, and a record already holding 1
                // gets 2. The cast expects the stored count to be an Integer.
                int retryCount = newLogData.has(retryCountKey) ? (Integer)newLogData.get(retryCountKey) + 1 : 1;
                newLogData.put(retryCountKey, retryCount);
                newLogData.put(retryReasonKey, reason);
                newLogs.put(newLogData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newLogs;
    }

    /**
     * Builds the state-2 record: a shallow copy of the caller's fields plus a local time string,
     * one SdkUtils millisecond time stored under two keys, and a random key. It returns null if
     * any put fails.
     */
    private JSONObject buildLogEntry(int logType, JSONObject logData) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        String nowDateTime = sdf.format(Calendar.getInstance().getTime());
        // A UUID's 36 characters minus 4 dashes leave 32 lowercase hex digits.
        String uuidStr = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);

        JSONObject jsonObj = new JSONObject();
        Iterator<?> keys = logData.keys();
        String paramKey;

        while (keys.hasNext()) {
            paramKey = (String) keys.next();
            try {
                jsonObj.put(paramKey, logData.get(paramKey));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            // These keys are put after the copy, so they replace any same-named field the caller
            // sent.
            jsonObj.put("I_Now", nowDateTime);
            long currentTime = SdkUtils.currentTimeMillis();
            jsonObj.put("I_NMTimestamp", currentTime);
            jsonObj.put("I_LogKey", uuidStr);
            jsonObj.put("I_NMEventTime", currentTime);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObj;
    }

    /**
     * States 0 and 1 share the full payload; state 2 gets the lighter entry; anything else gives
     * null.
     */
    private JSONObject buildLogData(int state, int logType, JSONObject logData) {
        if (state == 0) {
            return buildLogPayload(logType, logData);
        }
        else if (state == 1) {
            return buildLogPayload(logType, logData);
        }
        else if (state == 2) {
            return buildLogEntry(logType, logData);
        }
        else {
            Logger2.logWarning(TAG, "unknown log state");
            return null;
        }
    }

    /**
     * The game counter is bumped before the filter, so every game log is counted. Logs listed by
     * isDietGameLog follow gameLogState for format and key. All others always get the full payload
     * and "origin", though dispatchLog still checks the state.
     */
    private void logGameEvent(Context context, int logId, int logDetailId, JSONObject logData) {
        LogDataManager.addGameLogCount(context);

        if (LogConfiguration.isDietGameLog(logId, logDetailId)) {
            JSONObject logEntry = buildLogData(gameLogState, 0, logData);
            String logContextKey = getLogContextKey(gameLogState, 0);
            dispatchLog(gameLogState, logContextKey, logEntry);
        }
        else {
            JSONObject logPayload = buildLogPayload(0, logData);
            dispatchLog(gameLogState, "origin", logPayload);
        }
    }

    /**
     * An empty URL is reported as "unavailableNetwork" without sending anything, so it is retried
     * like a network loss. The body is the text "body=" plus the JSON, gzipped and sent as raw
     * bytes. The request itself allows 2 retries with backoff multiplier 2.
     */
    private void postLog(String logUrl, final JSONObject logData, final SendLogDataListener callback) {
        if (TextUtils.isEmpty(logUrl)) {
            callback.onSend(false, "unavailableNetwork");
            return;
        }

        String sendUrl = logUrl + "/";
        final NetworkRequest<String> request =
                new NetworkRequest<>(sendUrl, "POST", NetworkRequest.getStringConverter());
        request.addHeader("Content-Encoding","gzip");
        request.addHeader("Content-type", "application/octet-stream");

        request.setTag("Log");
        request.setMaxRetries(2);
        request.setBackoffMultiplier(2f);

        // The verbose log holds the whole uncompressed body.
        String requestParam = "body=" + logData.toString();
        Logger2.logVerbose(TAG,
                new StringBuffer().append("Request sendGameLog").append("\n").append("body : ").append(requestParam).toString());

        byte[] cmData = gzipCompress(requestParam);

        request.executeBytes(cmData, new Function2<ChannelResult, String, Unit>() {
            @Override
            public Unit invoke(ChannelResult result, String content) {
                // "OK", with or without quotes, is success, and "RETRY" fails with
                // "responseRetry". Any other non-empty reply is logged but counted as success, so
                // it is not retried. An empty reply fails with "responseNull".
                if (result.isSuccess()) {
                    if (!TextUtils.isEmpty(content)) {
                        if (content.equals("\"OK\"") || content.equals("OK")) {
                            callback.onSend(true, null);
                            return Unit.INSTANCE;
                        }
                        else if (content.equals("\"RETRY\"") || content.equals("RETRY")) {
                            callback.onSend(false, "responseRetry");
                            return Unit.INSTANCE;
                        }
                        else {
                            Logger2.logWarning(TAG, "Unexpected result : " + content);
                            callback.onSend(true, null);
                            return Unit.INSTANCE;
                        }
                    }
                    else {
                        callback.onSend(false, "responseNull");
                        return Unit.INSTANCE;
                    }
                }
                else {
                    // A nonzero HTTP status becomes the reason as its number, for example "503".
                    // Only when there is no status do the error code checks below apply.
                    int httpStatusCode = result.getHttpStatusCode();
                    if (httpStatusCode != 0) {
                        callback.onSend(false, Integer.toString(httpStatusCode));
                        return Unit.INSTANCE;
                    }

                    int errorCode = result.getErrorCode();
                    // 65540: connection timeout
                    if (errorCode == 65540) {
                        callback.onSend(false, "timeout");
                        return Unit.INSTANCE;
                    }
                    callback.onSend(false, "unavailableNetwork");
                    return Unit.INSTANCE;
                }
            }
        });
    }

    /**
     * The URL is read again on every send, so a change in LogConfiguration applies to the next
     * batch.
     */
    private void sendLogs(final String logContext, JSONArray logDataList) {
        final String logUrl = LogConfiguration.getLogUrl();

        sendLogBatch(logContext, logDataList, logUrl);
    }

    /**
     * change game log state
     * @param state log state
     */
    public void changeGameLogState(int state) {
        Logger2.logDebug(TAG, "game log state change: " + gameLogState + "->" + state);
        gameLogState = state;
    }

    /**
     * change platform log state
     * @param state log state
     */
    public void changePlatformLogState(int state) {
        Logger2.logDebug(TAG, "platform log state change: " + platformLogState + "->" + state);
        platformLogState = state;
    }

    /**
     * request to enqueue game log
     * @param logId log id
     * @param logDetailId log detail id
     * @param pcSeq pc sequence
     * @param logDes log description
     */
    public void enqueueGameLog(final int logId, final int logDetailId, final String pcSeq, final Map<String, Object> logDes) {
        // Runs on LogThread, so the caller returns at once. Without a Context the event is dropped
        // with a warning, not queued for later.
        LogThread.getInstance().put(new Runnable() {
            @Override
            public void run() {
                Context context = ActivityManager2.getInstance().getContext();

                if (context == null) {
                    Logger2.logWarning(TAG, "Context is null. try again after createSession.");
                    return;
                }

                try {
                    JSONObject logData = new JSONObject();
                    logData.put("I_LogId", logId);
                    logData.put("I_LogDetailId", logDetailId);
                    logData.put("I_PCSeq", pcSeq);
                    // logDes becomes a nested JSON object under I_LogDes. Failures here, including
                    // NullPointerException, are caught and only logged.
                    logData.put("I_LogDes", new JSONObject(logDes));
                    logGameEvent(context, logId, logDetailId, logData);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    Logger2.logWarning(TAG, "wrong log data.");
                }
            }
        });
    }

    /**
     * get game log state
     * @return log state
     */
    public int getGameLogState() {
        return gameLogState;
    }

    /**
     * get kit name
     * @return kit name
     */
    @Override
    public String getKitName() {
        return "Log";
    }

    /**
     * get platform log state
     * @return log state
     */
    public int getPlatformLogState() {
        return platformLogState;
    }

    /**
     * Starts from CommonLogManager's common elements and sets I_GameCode by type: the configured
     * code for 0, a fixed code for 1. For type 1, I_LogDes must exist, or the method returns null.
     * It is changed in place: the configured game code is added unless a key already equals
     * "gamecode", ignoring case.
     */
    JSONObject buildLogPayload(int logType, JSONObject logData) {

        JSONObject logPayload = CommonLogManager.getInstance().buildLogElements();

        try {
            switch (logType) {
                case 0:
                    logPayload.put("I_GameCode", SdkConfiguration.getInstance().getGameCode());
                    break;
                case 1:
                    logPayload.put("I_GameCode", "netmarbles");
                    JSONObject logDes = logData.getJSONObject("I_LogDes");
                    Iterator<String> logDesIT = logDes.keys();
                    boolean gameCodeExists = false;

                    while (logDesIT.hasNext()) {
                        if (logDesIT.next().equalsIgnoreCase("gamecode")) {
                            gameCodeExists = true;
                            break;
                        }
                    }

                    if (!gameCodeExists)
                        logDes.put("GameCode", SdkConfiguration.getInstance().getGameCode());

                    break;
                default:
                    Logger2.logWarning(TAG, "unknown log type");
                    return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The caller's fields are copied last, so any of them, I_GameCode included, replace the
        // common elements.
        String paramKey;

        Iterator<String> keys = logData.keys();
        while (keys.hasNext()) {
            paramKey = keys.next();
            try {
                logPayload.put(paramKey, logData.get(paramKey));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return logPayload;
    }

    @Override
    public void onReceived(final Message2.TransferMessage message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (message == null) {
                    Logger2.logError(TAG, "transferMessage is null");
                    return;
                }
                else if (message.requestParams != null) {
                    String strLogData = message.requestParams.getString("logDataJSON");
                    if (strLogData == null) {
                        Logger2.logWarning(TAG, "wrong log data : data is null");
                        return;
                    }

                    try {
                        JSONObject logData = new JSONObject(strLogData);

                        int logId = logData.getInt("I_LogId");
                        int logDetailId = logData.getInt("I_LogDetailId");
                        Context context = ActivityManager2.getInstance().getContext();

                        switch (message.uri) {
                            case "log/send/game":
                                logGameEvent(context, logId, logDetailId, logData);
                                break;
                            case "log/send/platform":
                                // Platform log count
                                if (logId == 3 && logDetailId == 1) {
                                    Map<String, Integer> logCount = LogDataManager.clearLogCount(context);
                                    JSONObject logDes = null;
                                    try {
                                        logDes = logData.getJSONObject("I_LogDes");
                                        logDes.put("gameLogCount", logCount.get("gameLogCount"));
                                        logDes.put("platformLogCount", logCount.get("platformLogCount"));
                                        logData.put("I_LogDes", logDes);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Counted after the reset, so the 3/1 record itself opens the next
                                // count.
                                LogDataManager.addPlatformLogCount(context);

                                JSONObject platformLogPayload;
                                String logContextKey;
                                // Same split as logGameEvent: listed platform logs follow
                                // platformLogState; others always get the full payload with
                                // "origin".
                                if (LogConfiguration.isDietPlatformLog(logId, logDetailId)) {
                                    platformLogPayload = buildLogData(platformLogState, 1, logData);
                                    logContextKey = getLogContextKey(platformLogState, 1);
                                    dispatchLog(platformLogState, logContextKey, platformLogPayload);
                                }
                                else {
                                    platformLogPayload = buildLogPayload(1, logData);
                                    dispatchLog(platformLogState, "origin", platformLogPayload);
                                }
                                break;
                            default:
                                Logger2.logWarning(TAG, "Log Kit received unknown TransferMessage");
                                return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger2.logWarning(TAG, "wrong log data : data is null");
                    }
                }
                else {
                    Logger2.logError(TAG, "transferMessage.requestParams is null");
                    return;
                }
            }
        };
        LogThread.getInstance().put(runnable);
    }

    /**
     * Puts all records into one envelope under I_LogDes, with ids and sequence set to zero, the
     * session player id, a fixed game code and request times. An empty or null list is refused
     * before any request.
     */
    void sendLogBatch(final String logContext, final JSONArray logDataList, String logTarget) {
        if (logDataList == null || logDataList.length() == 0) {
            Logger2.logError(TAG,"logDataList is null or empty");
            return;
        }

        JSONObject logSetData = new JSONObject();
        try {
            // set custom data for batch
            logSetData.put("I_LogId", 0);
            logSetData.put("I_LogDetailId", 0);
            logSetData.put("I_PCSeq", 0);

            SessionManager sessionManager = SessionManager.getInstance();
            logSetData.put("I_PID", sessionManager.getPlayerId());
            logSetData.put("I_GameCode", "netmarbles");
            logSetData.put("I_ConnectIP", "0");

            String strTime;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            strTime = sdf.format(Calendar.getInstance().getTime());
            logSetData.put("I_RequestTime", strTime);
            logSetData.put("I_LogDes", logDataList);

            // The local time string is read back as UTC. For example, 09:00:00:000 local in UTC+9
            // gives the epoch millis of 09:00 UTC, nine hours ahead of the real instant; the
            // milliseconds carry through from SSS.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                logSetData.put("I_NMRequestTime", sdf.parse(strTime).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // "origin" is the marker for no context key, so the field appears only for keys from
            // CommonLogManager.
            if (!logContext.equals("origin"))
                logSetData.put("I_NMLogContextKey", logContext);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On failure, the inner record list is annotated with the reason and passed to
        // reprocessLog, not the envelope. A resend therefore builds a fresh envelope with new
        // request times.
        postLog(logTarget, logSetData, new SendLogDataListener() {
            @Override
            public void onSend(boolean success, String reason) {
                if (success) {
                    Logger2.logDebug(TAG, "Send log success");
                } else {
                    Logger2.logDebug(TAG, "Send log failed. add fail log");
                    JSONArray modifiedLogs = addRetryInfo(logDataList, reason);
                    reprocessLog(logContext, modifiedLogs);
                }
            }
        });
    }

    /**
     * reprocess log failed
     * @param logContext error log context
     * @param logs log datas failed in sending
     */
    public void reprocessLog(String logContext, JSONArray logs) {
        // Passes the records to the reprocessing thread with the context key they were sent under.
        reprocessingThread.reprocessLog(logContext, logs);
    }

    /**
     * start reprocessing logs
     */
    public void startReprocessLog() {
        reprocessingThread.start();
    }
}
