/*
 * Keeps log batches that failed to reach the log server in two file-backed queues and resends them
 * from one background HandlerThread. Callers post work through reprocessLog (ON_SAVE_LOG) and
 * start (ON_SEND_SAVED_LOGS). Every later step, including the network response, also arrives as a
 * message to ReprocessingLogHandler, so its state, retry counters and queues are only touched on
 * that thread. The handler cycles between IDLE (saving and draining the queues), PROCESSING (one
 * request in flight) and READY (queues empty, new logs sent straight away). Each finished request
 * schedules the next drain after a wait that grows on failure and resets on success.
 */
package com.zalvovan.log.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;

import app.auth.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkRequest;

/**
 * 로그 전송 실패 시 해당 로그를 재전송하는 스레드
 */
public class LogReprocessingThread {

    /**
     * Started in the constructor and never quit here; its looper backs the handler for the whole
     * life of this object.
     */
    private HandlerThread thread = null;
    private Handler handler = null;

    /**
     * The thread is started before its looper is requested, since getLooper blocks until the
     * looper exists; the handler built on it can take messages as soon as the constructor returns.
     */
    public LogReprocessingThread() {
        thread = new HandlerThread("GAMEHUB_SDK_LOG_REPROCESS_THREAD");
        thread.start();
        Looper looper = thread.getLooper();
        handler = new ReprocessingLogHandler(looper);
    }

    /**
     * The array is turned into a string so it fits in a Bundle. On the handler thread,
     * handleNewLog then either sends it at once (READY) or stores it to disk (IDLE or PROCESSING).
     * The key "origin" selects the origin queue and any other key selects the diet queue.
     */
    public void reprocessLog(String logContextKey, JSONArray logDataArray) {
        Bundle bundle = new Bundle();
        bundle.putString("logContextKey", logContextKey);
        bundle.putString("logDataArray", logDataArray.toString());

        Message msg = new Message();
        msg.what = ReprocessingLogHandler.ON_SAVE_LOG;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * Starts the first drain of the saved queues. Logs posted with reprocessLog before this, while
     * the state is still IDLE, are only stored; once a drain finds both queues empty the state
     * becomes READY.
     */
    public void start() {
        Message msg = new Message();
        msg.what = ReprocessingLogHandler.ON_SEND_SAVED_LOGS;
        handler.sendMessage(msg);
    }

    private class ReprocessingLogHandler extends Handler {

        /**
         * Counts consecutive failures, capped at 4, so waitTimeSec stops growing after four
         * triplings.
         */
        private int retryCount = 0;
        /**
         * Delay before the next drain: 15 seconds after a success, tripled on each failure, so 45,
         * 135, 405 and at most 1215 seconds.
         */
        private int waitTimeSec = 15;

        /**
         * Starts IDLE so that logs arriving before start are saved rather than sent.
         */
        private int reprocessingLogState = STATE_IDLE;
        private final static int STATE_READY = 0;
        private final static int STATE_PROCESSING = 1;
        private final static int STATE_IDLE = 2;

        /**
         * Message codes read by handleMessage; ON_SEND_LOG and ON_RECEIVE_RESPONSE are only posted
         * by the handler itself.
         */
        private final static int ON_SEND_SAVED_LOGS = 1;
        private final static int ON_SAVE_LOG = 2;
        private final static int ON_SEND_LOG = 3;
        private final static int ON_RECEIVE_RESPONSE = 4;

        /**
         * Origin batches (key "origin") and diet batches (any other key) are kept apart; diet
         * entries carry their key in I_NMLogContextKey so entries with different keys can be split
         * again when sending.
         */
        private QueueFile originLogQueue = null;
        private QueueFile dietLogQueue = null;

        private ReprocessingLogHandler(Looper looper) {
            super(looper);

            // Backed by files in the app's files directory, so unsent logs survive a restart;
            // QueueFile opens the files only on first use.
            originLogQueue = new QueueFile("ZalvovanOrigin_Fail_Log");
            dietLogQueue = new QueueFile("ZalvovanDiet_Fail_Log");
        }

        private void setReprocessingLogState(int state) {
            Logger2.logDebug("LogReprocessingThread",
                    "reprocessing log state change: " + reprocessingLogState + "->" + state);
            reprocessingLogState = state;
        }

        /**
         * Returns the gzip stream of the UTF-8 text. The stream is closed in finally before
         * toByteArray because close writes the remaining compressed data and the trailer; reading
         * the buffer earlier would give a truncated archive. On an encoding or I/O error, whatever
         * bytes were written so far are returned.
         */
        private byte[] gzipCompress(String text) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            GZIPOutputStream gzip = null;
            try {
                gzip = new GZIPOutputStream(byteStream);
                gzip.write(text.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (gzip != null) {
                    try {
                        gzip.close();
                    } catch (IOException e) {
                    }
                }
            }
            return byteStream.toByteArray();
        }

        /**
         * Puts a failed batch back into the queues and schedules the next drain with a longer
         * wait. Each entry gets I_RetryCount incremented (absent becomes 1, 2 becomes 3) and
         * I_RetryReason set to cause, for example "timeout" or an HTTP status such as "500".
         * saveLog runs while the state is still PROCESSING, so the rewritten entries are stored
         * without trimming; the state returns to IDLE only after the drain is scheduled.
         */
        private void onSendFailed(String logContextKey, String logDataArray, String cause) {
            if (TextUtils.isEmpty(logDataArray)) {
                Logger2.logError("LogReprocessingThread",
                        "cannot save log: logDataArray is null or empty");
            } else {
                JSONArray originArray;
                try {
                    originArray = new JSONArray(logDataArray);
                    JSONArray newArray = new JSONArray();

                    for (int i = 0; i < originArray.length(); ++i) {
                        JSONObject jsonObject = originArray.getJSONObject(i);
                        int retryCount = 1;
                        if (jsonObject.has("I_RetryCount")) {
                            retryCount = jsonObject.getInt("I_RetryCount") + 1;
                        }
                        jsonObject.put("I_RetryCount", retryCount);
                        jsonObject.put("I_RetryReason", cause);
                        newArray.put(jsonObject);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("logContextKey", logContextKey);
                    bundle.putString("logDataArray", newArray.toString());
                    saveLog(bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger2.logError("LogReprocessingThread",
                            "cannot save log: logDataArray is not json format");
                }
            }

            // Example: after the first failure, retryCount 0 becomes 1 and waitTimeSec 15 becomes
            // 45; once retryCount reaches 4 the wait stays at 1215.
            if (retryCount < 4) {
                ++retryCount;
                waitTimeSec += (waitTimeSec * 2);
            }
            Logger2.logDebug("LogReprocessingThread", "onSendFailed, wait time (sec): " + waitTimeSec);
            Message message = new Message();
            message.what = ON_SEND_SAVED_LOGS;
            // The delay is in milliseconds, so a 45 second wait becomes 45000.
            sendMessageDelayed(message, waitTimeSec * 1000); // millisecond

            setReprocessingLogState(STATE_IDLE);
        }

        /**
         * Resets the backoff to 15 seconds and zero failures, then schedules the next drain after
         * that base wait, so queued logs keep flowing at a steady pace while the server accepts
         * them.
         */
        private void onSendSuccess() {
            if (waitTimeSec == 15) {
                Logger2.logDebug("LogReprocessingThread", "onSendSuccess");
            } else {
                Logger2.logDebug("LogReprocessingThread",
                        "onSendSuccess, wait time change: " + waitTimeSec + "->15");
                waitTimeSec = 15;
            }
            retryCount = 0;

            Message message = new Message();
            message.what = ON_SEND_SAVED_LOGS;
            sendMessageDelayed(message, waitTimeSec * 1000); // millisecond

            setReprocessingLogState(STATE_IDLE);
        }

        /**
         * Drops up to removeLogNum entries from the head of the queue, where the oldest entries
         * are. Example: with 3 entries and removeLogNum 5, only 3 removals are made. It stops at
         * the first removal that throws.
         */
        private void removeOldLogs(QueueFile queue, int removeLogNum) {
            int queueSize = queue.size();
            int removeCount = 0;
            if (queueSize <= removeLogNum) {
                removeCount = queueSize;
            } else {
                removeCount = removeLogNum;
            }

            for (int i = 0; i < removeCount; ++i) {
                try {
                    queue.remove();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        /**
         * In READY the queues were found empty, so the new batch is sent at once. The state moves
         * to PROCESSING before the send message is queued, which makes any later logs go to disk
         * until the response comes back. In IDLE or PROCESSING the batch is stored instead.
         */
        private void handleNewLog(final Bundle logInfo) {
            if (reprocessingLogState == STATE_READY) {
                setReprocessingLogState(STATE_PROCESSING);
                Message message = new Message();
                message.what = ON_SEND_LOG;
                message.setData(logInfo);
                sendMessage(message);
            } else {
                boolean result = saveLog(logInfo);
                if (!result) {
                    Logger2.logError("LogReprocessingThread", "save log failed.");
                }
            }
        }

        /**
         * Maps a response to success or to a reason string for onSendFailed. Only a successful
         * request whose body is OK (with or without JSON quotes) and that has a non-empty key
         * counts as success; RETRY, an empty body or any other body is treated as a failure.
         */
        private void onSendResult(final Bundle logInfo) {
            boolean isSuccess = false;
            int resultCode = 0;
            int httpStatusCode = 0;
            String response = "";
            String logContextKey = "";
            String logDataArray = "";

            // log information
            isSuccess = logInfo.getBoolean("isSuccess");
            resultCode = logInfo.getInt("resultCode");
            httpStatusCode = logInfo.getInt("httpStatusCode");
            response = logInfo.getString("response");
            logContextKey = logInfo.getString("logContextKey");
            logDataArray = logInfo.getString("logDataArray");

            // 로그서버에 로그 전송 요청 성공
            if (isSuccess) {
                String resultResponse;
                if (TextUtils.isEmpty(response)) {
                    resultResponse = "responseNull";
                } else {
                    if (response.equals("\"OK\"") || response.equals("OK")) {

                        if (!TextUtils.isEmpty(logContextKey)) {
                            onSendSuccess();
                            return;
                        }

                        resultResponse = "unknown";
                        Logger2.logError("LogReprocessingThread",
                                "responseProcess failed: logContextKey is null");

                    } else if (response.equals("\"RETRY\"") || response.equals("RETRY")) {
                        resultResponse = "responseRetry";
                    } else {
                        resultResponse = "unexpectedResponse";
                        Logger2.logWarning("LogReprocessingThread",
                                "Unexpected result : " + response);
                    }
                }

                onSendFailed(logContextKey, logDataArray, resultResponse);
                return;
            }

            // 로그서버에 로그 전송 요청 실패
            String resultResponse;
            // For a failed request, an HTTP status is used as the reason when present, so 503
            // gives "503". Otherwise resultCode 65540 is reported as "timeout" and anything else
            // as "unavailableNetwork".
            if (httpStatusCode != 0) {
                resultResponse = Integer.toString(httpStatusCode);
            } else if (resultCode == 65540) {
                resultResponse = "timeout";
            } else {
                resultResponse = "unavailableNetwork";
            }

            onSendFailed(logContextKey, logDataArray, resultResponse);
        }

        /**
         * Writes each entry of the batch to the queue chosen by its key. It returns false on a
         * missing key or data, unparsable JSON or a failed write; entries written before the
         * failure stay in the queue. In READY it stores nothing and instead hands the bundle to
         * handleNewLog, which sends it, and then returns true.
         */
        private boolean saveLog(final Bundle logInfo) {
            // Only in IDLE are the queues trimmed: when a queue holds more than the configured
            // maximum, the configured number of oldest entries is dropped first.
            if (reprocessingLogState == STATE_IDLE) {
                if (dietLogQueue.size() > LogConfiguration.getSaveLogMaxSize()) {
                    Logger2.logWarning("LogReprocessingThread", "give up send diet log");
                    removeOldLogs(dietLogQueue, LogConfiguration.getRemoveLogSize());
                }

                if (originLogQueue.size() > LogConfiguration.getSaveLogMaxSize()) {
                    Logger2.logWarning("LogReprocessingThread", "give up send origin log");
                    removeOldLogs(originLogQueue, LogConfiguration.getRemoveLogSize());
                }

                // save log information
                String logContextKey = logInfo.getString("logContextKey");
                String logDataArray = logInfo.getString("logDataArray");

                if (TextUtils.isEmpty(logContextKey)) {
                    Logger2.logWarning("LogReprocessingThread",
                            "saveLog is fail : logContextKey is null or empty");
                    return false;
                }

                if (TextUtils.isEmpty(logDataArray)) {
                    Logger2.logWarning("LogReprocessingThread",
                            "saveLog is fail : logDataArray is null or empty");
                    return false;
                }

                JSONArray logDataArrayObject;
                try {
                    logDataArrayObject = new JSONArray(logDataArray);
                    for (int i = 0; i < logDataArrayObject.length(); ++i) {
                        JSONObject logDataObject =
                                logDataArrayObject.getJSONObject(i);

                        QueueFile queueFile;
                        if (logContextKey.equals("origin")) {
                            queueFile = originLogQueue;
                        } else {
                            // Diet entries remember their key so that sendSavedLogs can group them
                            // by key later.
                            logDataObject.put("I_NMLogContextKey", logContextKey);
                            queueFile = dietLogQueue;
                        }

                        queueFile.add(logDataObject);
                    }

                    Logger2.logDebug("LogReprocessingThread", "save logContextKey: " + logContextKey);

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                return true;

            } // end (reprocessingLogState == STATE_IDLE)
            else if (reprocessingLogState == STATE_PROCESSING) {
                String logContextKey = logInfo.getString("logContextKey");
                String logDataArray = logInfo.getString("logDataArray");

                if (TextUtils.isEmpty(logContextKey)) {
                    Logger2.logWarning("LogReprocessingThread",
                            "saveLog is fail : logContextKey is null or empty");
                    return false;
                }

                if (TextUtils.isEmpty(logDataArray)) {
                    Logger2.logWarning("LogReprocessingThread",
                            "saveLog is fail : logDataArray is null or empty");
                    return false;
                }

                JSONArray logDataArrayObject = null;
                try {
                    logDataArrayObject = new JSONArray(logDataArray);
                    for (int i = 0; i < logDataArrayObject.length(); ++i) {
                        JSONObject logDataObject =
                                logDataArrayObject.getJSONObject(i);

                        QueueFile queueFile;
                        if (logContextKey.equals("origin")) {
                            queueFile = originLogQueue;
                        } else {
                            logDataObject.put("I_NMLogContextKey", logContextKey);
                            queueFile = dietLogQueue;
                        }

                        queueFile.add(logDataObject);
                    }

                    Logger2.logDebug("LogReprocessingThread", "save logContextKey: " + logContextKey);

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                return true;

            } else {
                handleNewLog(logInfo);
            }

            return true;
        }

        /**
         * Builds one request for the batch and sends it gzipped. The response is posted back as
         * ON_RECEIVE_RESPONSE so that it is handled on this thread. A batch that cannot be built
         * goes to onSendFailed, which leaves PROCESSING and schedules the next drain.
         */
        private void sendRetryLog(final Bundle logInfo) {

            // Used only as a label in the verbose request log.
            String logSendState = "sendRetryLog";

            String logDataArray = logInfo.getString("logDataArray");
            if (TextUtils.isEmpty(logDataArray)) {
                Logger2.logError("LogReprocessingThread",
                        "send reprocessing log is failed: logDataArray is null");
                onSendFailed(logInfo.getString("logContextKey"), logDataArray, "unknown");
                return;
            }

            JSONArray logDataArrayObject;
            try {
                logDataArrayObject = new JSONArray(logDataArray);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger2.logError("LogReprocessingThread",
                        "send reprocessing log is failed: json parse error");
                onSendFailed(logInfo.getString("logContextKey"), logDataArray, "unknown");
                return;
            }

            final String logContextKey = logInfo.getString("logContextKey");
            if (TextUtils.isEmpty(logContextKey)) {
                Logger2.logError("LogReprocessingThread",
                        "send processing log is failed: logContextKey is null");
                onSendFailed(logContextKey, logDataArray, "unknown");
                return;
            }

            // When no URL is configured, the batch goes back to the queues as "unavailableNetwork"
            // and no request is made.
            String serverURL = LogConfiguration.getLogUrl();
            if (TextUtils.isEmpty(serverURL)) {
                String resultResponse = "unavailableNetwork";
                onSendFailed(logContextKey, logDataArray, resultResponse);
                return;
            }

            serverURL = serverURL + "/";

            // The batch is sent as I_LogDes inside a header object whose ids are fixed at 0 and
            // whose player id comes from the session.
            JSONObject logRequestHeader = new JSONObject();
            try {
                logRequestHeader.put("I_LogId", 0);
                logRequestHeader.put("I_LogDetailId", 0);
                logRequestHeader.put("I_PCSeq", 0);
                logRequestHeader.put("I_PID", SessionManager.getInstance().getPlayerId());
                logRequestHeader.put("I_GameCode", "netmarbles");
                logRequestHeader.put("I_ConnectIP", "0");
                // I_RequestTime is the device's local wall-clock time in this pattern.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
                String nativeRequestTime = format.format(Calendar.getInstance().getTime());
                logRequestHeader.put("I_RequestTime", nativeRequestTime);
                logRequestHeader.put("I_LogDes", logDataArrayObject);

                // The same string is parsed back as UTC, so I_NMRequestTime holds the local
                // wall-clock time read as UTC milliseconds. It differs from the true epoch time by
                // the device's UTC offset.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    long nmRequestTime = format.parse(nativeRequestTime).getTime();
                    logRequestHeader.put("I_NMRequestTime", nmRequestTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Origin requests carry no key, while diet requests carry theirs at the top level;
                // this is why sendSavedLogs puts only one key in each request.
                if (!logContextKey.equals("origin")) {
                    logRequestHeader.put("I_NMLogContextKey", logContextKey);
                }

            } catch (JSONException e) {
                // After a JSON error here the header is only partly filled, and it is still sent.
                e.printStackTrace();
            }

            String logStr = logRequestHeader.toString();

            NetworkRequest<String> request =
                    new NetworkRequest<>(serverURL, "POST", NetworkRequest.getStringConverter());

            request.addHeader("Content-Encoding", "gzip");
            request.addHeader("Content-type", "application/octet-stream");
            request.setTag("Log");
            // These retry settings apply within the single call and are separate from the
            // handler's waitTimeSec backoff, which starts only after the call reports its final
            // result.
            request.setMaxRetries(2);
            request.setBackoffMultiplier(2.0F);

            // The "body=" prefix is part of the compressed payload, so the server receives the
            // gzipped text body={...}.
            String requestParam = "body=" + logStr;
            Logger2.logVerbose("LogReprocessingThread", new StringBuffer()
                    .append("Request ")
                    .append(logSendState)
                    .append("\nbody : ")
                    .append(requestParam).toString());

            byte[] gzippedLogData = gzipCompress(requestParam);
            // The callback only copies the result into a Bundle. It captures the original
            // logDataArray string so that a failure stores exactly what was sent.
            request.executeBytes(gzippedLogData, new Function2<ChannelResult, String, Unit>() {
                @Override
                public Unit invoke(ChannelResult result, String response) {
                    Logger2.logDebug("LogReprocessingThread",
                            "sendRetryLog, result: " + result.toString());
                    Logger2.logDebug("LogReprocessingThread", "sendRetryLog, response: " + response);

                    Bundle logInfo = new Bundle();
                    logInfo.putBoolean("isSuccess", result.isSuccess());
                    logInfo.putInt("resultCode", result.getErrorCode());
                    logInfo.putInt("httpStatusCode", result.getHttpStatusCode());
                    // A null or empty response is stored as an empty string, which onSendResult
                    // reports as "responseNull".
                    if (TextUtils.isEmpty(response)) {
                        logInfo.putString("response", "");
                    } else {
                        logInfo.putString("response", response);
                    }
                    logInfo.putString("logContextKey", logContextKey);
                    logInfo.putString("logDataArray", logDataArray);

                    Message message = new Message();
                    message.what = ON_RECEIVE_RESPONSE;
                    message.setData(logInfo);
                    sendMessage(message);

                    return Unit.INSTANCE;
                }
            });

            return;
        }

        /**
         * Builds one batch from the queues while IDLE. Origin entries always go first, and diet
         * entries are read only when the origin queue is empty. A batch holds at most
         * getSendLogCount entries. Entries are removed from disk as they are added to the batch,
         * so a failed send relies on onSendFailed to store them again.
         */
        private void sendSavedLogs() {
            if (reprocessingLogState == STATE_IDLE) {
                JSONObject logData;
                // Stays "origin" for an origin batch; for a diet batch it is replaced by the key
                // of the first diet entry.
                String logContextKey = "origin";
                JSONArray sendLogDataArray = new JSONArray();

                // origin log
                String originLogContextKey = "origin";
                int originLogSize = originLogQueue.size();
                if (originLogSize != 0) {
                    for (int i = 0; i < originLogSize; ++i) {
                        try {
                            logData = originLogQueue.peek();
                            if (logData != null) {
                                sendLogDataArray.put(logData);
                                originLogQueue.remove();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                        // check max send log count
                        if (LogConfiguration.getSendLogCount() <= sendLogDataArray.length()) {
                            break;
                        }
                    }
                } else { // diet log
                    int dietLogSize = dietLogQueue.size();
                    if (dietLogSize != 0) {
                        // The "origin" value here marks that no diet key has been taken yet.
                        logContextKey = originLogContextKey;
                        for (int i = 0; i < dietLogSize; ++i) {
                            try {
                                logData = dietLogQueue.peek();
                                if (logData != null) {
                                    if (logContextKey.equals(originLogContextKey)) {
                                        // The key is removed from each entry because it is sent
                                        // once in the request header instead. Example: with queued
                                        // keys A, A, B, the batch holds the two A entries and B
                                        // waits for the next drain.
                                        logContextKey = logData.getString("I_NMLogContextKey");
                                        logData.remove("I_NMLogContextKey");
                                        sendLogDataArray.put(logData);
                                        dietLogQueue.remove();
                                    } else {
                                        if (logContextKey
                                                .equals(logData.getString("I_NMLogContextKey"))) {
                                            logData.remove("I_NMLogContextKey");
                                            sendLogDataArray.put(logData);
                                            dietLogQueue.remove();
                                        } else {
                                            // 하나의 LogContextKey에 해당하는 로그만 전송한다.
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }

                            // check max send log count
                            if (LogConfiguration.getSendLogCount() <= sendLogDataArray.length()) {
                                break;
                            }
                        }
                    } else { // all fail-log send
                        Logger2.logVerbose("LogReprocessingThread",
                                "saved fail log is null or empty");
                    }
                } // end if

                // A non-empty batch moves the state to PROCESSING. An empty batch means both
                // queues are drained, so READY lets new logs skip the queues.
                if (sendLogDataArray.length() > 0) {
                    setReprocessingLogState(STATE_PROCESSING);

                    Bundle bundle = new Bundle();
                    bundle.putString("logDataArray", sendLogDataArray.toString());
                    bundle.putString("logContextKey", logContextKey);

                    Message message = new Message();
                    message.what = ON_SEND_LOG;
                    message.setData(bundle);
                    sendMessage(message);

                } else { // all reprocessing complete
                    setReprocessingLogState(STATE_READY);
                }

            } else {
                // Outside IDLE (a send in flight, or READY), the drain is skipped and not
                // rescheduled here; the next drain is scheduled by onSendSuccess or onSendFailed.
                String warningMsg = "wrong state (reprocessingLogState : "
                        + reprocessingLogState
                        + ")";
                Logger2.logWarning("LogReprocessingThread", warningMsg);
            }
        }

        /**
         * Every handler method is reached from here on the single handler thread, so message order
         * alone decides how state and queue changes interleave.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_SEND_SAVED_LOGS: {
                    sendSavedLogs();
                }
                break;
                case ON_SAVE_LOG: {
                    Bundle logInfo = msg.getData();
                    handleNewLog(logInfo);
                }
                break;
                case ON_SEND_LOG: {
                    Bundle data = msg.getData();
                    sendRetryLog(data);
                }
                break;
                case ON_RECEIVE_RESPONSE: {
                    Bundle logInfo = msg.getData();
                    onSendResult(logInfo);
                }
                break;
                default: {
                    Logger2.logWarning("LogReprocessingThread", "not available message");
                    super.handleMessage(msg);
                }
                break;
            }
        }
    }
}
