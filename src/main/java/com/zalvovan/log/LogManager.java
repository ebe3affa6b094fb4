/*
 * Collects game log entries and merges each with the common fields from RequiredLog. It then
 * either appends them to the QueueFile or posts them to the server named by the session's "logUrl"
 * constant. Merging and queue writes run on the single LogThread worker, so they happen in
 * submission order and off the caller's thread. addGameLogData sends at once; on failure each
 * entry is stamped with a retry count and reason and appended to the QueueFile. makeLogTimer
 * schedules a task that runs every minute, gathers up to five QueueFile.peek results and sends
 * them through the same path.
 */
package com.zalvovan.log;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;

import app.auth.ActivityManager2;
import app.auth.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.HttpRequest;

/**
 * {@link LogManager} 클래스는 StatisticsLog를 전송하기 위한 정보를 수집 및 전송하는 클래스임
 */
public class LogManager {

    static final Object fileLock = new Object();
    /**
     * Guards replacement of timerTask, so concurrent makeLogTimer calls cannot both cancel the
     * same old task and leave two new ones.
     */
    static final Object timerLock = new Object();
    /**
     * Upper bound on how many queued entries one timer run gathers into a single request.
     */
    private final int batchSize = 5;
    /**
     * A timer run is skipped when the estimated heap still available falls below this many
     * megabytes.
     */
    private final long minRemainMemoryMB = 2L;
    /**
     * 저장된 로그를 주기적으로 전송하기 위한 {@link Timer}
     */
    private Timer timer;

    /**
     * The task currently scheduled on timer; each makeLogTimer call cancels it and replaces it.
     */
    private TimerTask timerTask;

    protected LogManager() {

        // Created as a daemon timer thread, so a pending schedule does not keep the process alive.
        timer = new Timer("ZalvovanSLog", true);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once.
     */
    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    /**
     * 비동기로 처리하기 위한 큐
     */
    public static class LogThread {
        private static class LogThreadHolder {
            static LogThread instance = new LogThread();
        }

        /**
         * Unbounded, so producers never block waiting for space.
         */
        private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        /**
         * A single worker runs queued tasks one at a time in submission order, so log merges and
         * queue file writes never overlap. An interrupt or a failing task is logged and the loop
         * keeps taking tasks.
         */
        private Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Runnable task = queue.take();
                        if (null != task) {
                            task.run();
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        private LogThread() {
            // The worker starts as soon as the singleton is created, that is, on the first
            // getInstance call.
            worker.start();
        }

        /**
         * 쓰레드를 싱글톤으로 생성
         *
         * @return LogTHread
         */
        public static LogThread getInstance() {
            return LogThreadHolder.instance;
        }

        /**
         * 큐에 작업 추가
         *
         * @param task Runnable
         */
        public void put(Runnable task) {
            try {
                // The queue has no set capacity, so put does not wait for space. It only fails if
                // the caller is interrupted; the task is then queued anyway and the interrupt kept.
                queue.put(task);
            } catch (InterruptedException e) {
                queue.offer(task);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 로그 보낼 때 데이터 압축시키기 위해 GZipOutputStream을 사용함
     *
     * @param text to compress
     * @return compressed data
     */
    private byte[] compress(String text) {
        // Writes the UTF-8 bytes of text through GZIP into memory. If encoding or writing fails,
        // the error is printed and whatever was written is returned instead of throwing.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(bos);
            gos.write(text.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (gos != null)
                try {
                    gos.close();
                } catch (IOException ioException) {

                }
        }

        // Read only after close in the finally block, which flushes the remaining deflate data and
        // the gzip trailer into bos.
        return bos.toByteArray();
    }


    public static LogManager getInstance() {

        return LogManagerHolder.instance;
    }

    /**
     * 응답 결과 리스너
     */
    private interface SendGameLogDataListener {
        /**
         * 응답 결과
         *
         * @param success 성공여부
         * @param message 성공하지 못했을 때의 메시지
         */
        void onSend(boolean success, String message);
    }

    private Context getContext() {

        // May return null; every caller checks the result before using it.
        return ActivityManager2.getInstance().getContext();
    }

    /**
     * 게임 로그 데이터에 공통 필드를 합쳐 비동기로 큐 파일에 저장한다.
     *
     * @param context {@link Context}
     * @param gameLog {@link JSONObject}
     */
    public synchronized void saveGameLogData(final Context context, final JSONObject gameLog) {
        // Rejected on the caller's thread, so no task is queued for an empty log.
        if (null == gameLog || 0 == gameLog.length()) {
            Logger2.logError("LogManager", "saveGameLogData. gameLogData is null or empty");
            return;
        }

        Runnable work = new Runnable() {
            @Override
            public void run() {
                // Common fields go in first and game log keys are written over them. A key present
                // in both therefore keeps the game log's value.
                JSONObject logData = RequiredLog.getInstance().buildLogObject();
                for (Iterator<String> iter = gameLog.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    try {
                        logData.put(key, gameLog.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // An add failure is printed and the task ends, so the worker loop moves on to
                    // the next task.
                    QueueFile.getInstance().add(logData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        LogThread.getInstance().put(work);
    }

    /**
     * Game log add to fail log file.
     *
     * @param context  {@link Context}
     * @param gameLogs {@link JSONArray}
     */
    private synchronized void addGameLogDataList(Context context, JSONArray gameLogs) {
        // Runs from the send callback on whatever thread HttpRequest or the UI uses. It shares
        // this object's monitor with saveGameLogData.
        Logger2.logVerbose("LogManager", "addGameLogDataList.");

        if (null == context) {
            Logger2.logError("LogManager", "addGameLogDataList. context is null");
            return;
        }

        if (null == gameLogs || 0 == gameLogs.length()) {
            Logger2.logVerbose("LogManager", "addGameLogDataList. gameLogDatas is null or empty");
            return;
        }

        QueueFile queueFile = QueueFile.getInstance();

        // Each entry is added on its own, so one failing entry does not stop the rest from being
        // stored.
        for (int i = 0; i < gameLogs.length(); i++) {
            try {
                queueFile.add(gameLogs.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 게임 로그 데이터에 공통 필드를 합쳐 비동기로 서버에 전송한다.
     *
     * @param logData {@link JSONObject}
     */
    public void addGameLogData(final JSONObject logData) {
        Runnable work = new Runnable() {

            @Override
            public void run() {
                // Context and logData are checked inside the task, on the worker thread, rather
                // than when the task is queued.
                final Context context = getContext();

                if (null == context) {
                    Logger2.logError("LogManager", "addGameLogData. context is null");
                    return;
                }

                if (null == logData) {
                    Logger2.logError("LogManager", "addGameLogData. gameLogData is null");
                    return;
                }

                Logger2.logVerbose("LogManager", "addGameLogData . gameLogData : " + logData);

                // 공통 필드에 게임 로그 데이터를 합쳐 전송한다.
                JSONArray gameLogDataList = new JSONArray();
                // Same merge as in saveGameLogData: a game log key overrides a common field of the
                // same name.
                JSONObject currentLogData = RequiredLog.getInstance().buildLogObject();
                for (Iterator<String> iter = logData.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    try {
                        currentLogData.put(key, logData.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                gameLogDataList.put(currentLogData);

                // The network call is started from the worker thread; its result arrives later
                // through the listener.
                sendGameLogDataList(context, gameLogDataList);
            }
        };

        LogThread.getInstance().put(work);
    }

    /**
     * GameLogDatas 목록을 전송한다.
     * 전송에 실패하면 local에 저장한다.
     *
     * @param context      {@link Context}
     * @param logdataArray {@link JSONArray}
     */
    private void sendGameLogDataList(final Context context, final JSONArray logdataArray) {
        // Covers both an empty timer batch and a null array; nothing is sent or stored in either
        // case.
        if (null == logdataArray || 0 == logdataArray.length()) {
            Logger2.logError("LogManager", "gameLogDataList is null");
            return;
        }

        JSONObject gameLogDataList = new JSONObject();

        try {
            // The envelope carries zero placeholders for its own ids and puts the merged entries
            // under I_LogDes. I_RequestTime is device local time to the millisecond.
            gameLogDataList.put("I_LogId", 0);
            gameLogDataList.put("I_LogDetailId", 0);
            gameLogDataList.put("I_PCSeq", 0);
            gameLogDataList.put("I_PID", SessionManager.getInstance().getPlayerId());
            gameLogDataList.put("I_GameCode", "netmarbles");
            gameLogDataList.put("I_ConnectIP", "0");
            gameLogDataList.put("I_RequestTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US).format(Calendar.getInstance().getTime()));
            gameLogDataList.put("I_LogDes", logdataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendGameLog(gameLogDataList, new SendGameLogDataListener() {
            @Override
            public void onSend(boolean success, String message) {
                if (success) {
                    Logger2.logDebug("LogManager", "Send game log success");
                } else {
                    Logger2.logDebug("LogManager", "Send game log failed. add fail log");

                    // The failure reason becomes I_RetryReason on every entry before the entries
                    // are stored again for a later timer run.
                    JSONArray saveArray = markRetry(logdataArray, message);
                    addGameLogDataList(context, saveArray);
                }
            }
        });
    }

    /**
     * 실제 데이터 전송한다.
     *
     * @param gameLogDataList {@link JSONObject}
     * @param listener        Listener {@link SendGameLogDataListener}
     */
    private void sendGameLog(JSONObject gameLogDataList, final SendGameLogDataListener listener) {
        // Without a log URL nothing is posted, and the request fails with "unavailableNetwork".
        // That result is delivered on the UI thread when an activity exists, otherwise directly on
        // the calling thread.
        String logUrl = SessionManager.getInstance().getConstant("logUrl");
        if (logUrl == null) {
            if (listener == null) {
                Logger2.logVerbose("LogManager", "sendGameLog. listener is null");
                return;
            }

            Activity activity = ActivityManager2.getInstance().getCurrentActivity();
            if (activity == null) {
                Logger2.logVerbose("LogManager", "sendGameLog. Activity is null");

                listener.onSend(false, "unavailableNetwork");
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSend(false, "unavailableNetwork");
                }
            });
            return;
        }

        final HttpRequest request = new HttpRequest(logUrl, "POST");
        request.addHeader("Content-Encoding", "gzip");
        request.addHeader("Charset", "UTF-8");
        request.addHeader("Content-type", "application/octet-stream");
        request.setRetryCount(2);
        request.setBackoff(2.0f);
        // The whole JSON envelope is sent as one "body=" string, gzip-compressed and posted as raw
        // bytes.
        String body = "body=" + gameLogDataList.toString();

        Logger2.logVerbose("LogManager", "Request sendGameLog\nbody : " + body);

        request.postBytes(compress(body), new HttpRequest.ResponseCallback() {
            @Override
            public void onReceive(ChannelResult response, String body) {
                // On a successful response only the exact text "OK" including its quotes counts as
                // accepted. "RETRY" in quotes fails with "responseRetry", an empty body fails with
                // "responseNull", and any other text is logged but reported as success, so those
                // entries are not stored again.
                if (response.isSuccess()) {
                    if (!TextUtils.isEmpty(body)) {
                        if (body.equals("\"OK\"")) {
                            // 서버에서 정상 처리된 경우
                            if (listener == null) {
                                return;
                            }

                            listener.onSend(true, null);

                        } else if (body.equals("\"RETRY\"")) {
                            if (null == listener) {
                                return;
                            }

                            // 서버 불안정 등의 요인으로 처리되지 않은 경우
                            listener.onSend(false, "responseRetry");

                        } else {
                            Logger2.logWarning("LogManager", "Unexpected result : " + body);

                            if (listener == null) {
                                return;
                            }

                            listener.onSend(true, null);

                        }

                    } else {
                        if (null == listener) {
                            return;
                        }

                        // 응답이 NULL로 온 경우 실패로 처리
                        listener.onSend(false, "responseNull");
                    }

                } else {
                    // An HTTP status becomes the reason text; for example, a 503 reply is stored
                    // with I_RetryReason "503". With no status, the error code decides between
                    // "timeout" and "unavailableNetwork".
                    if (0 != response.getStatusCode()) {
                        // HTTP 상태 코드가 있으면 상태 코드로 실패 처리
                        if (null != listener) {
                            listener.onSend(false, Integer.toString(response.getStatusCode()));
                        }

                    } else {
                        // 응답이 없으면 타임아웃 여부에 따라 실패 처리
                        if (response.getErrorCode() == 65540) {
                            if (null == listener) {
                                return;
                            }

                            listener.onSend(false, "timeout");

                        } else {
                            if (null == listener) {
                                return;
                            }

                            listener.onSend(false, "unavailableNetwork");
                        }
                    }
                }
            }
        });
    }

    /**
     * logdataArray의 객체마다 재시도를 위한 정보를 넣어줌
     *
     * @param logdataArray gameLogDatas
     * @param reason       재시도 이유
     * @return {@link JSONArray}
     */
    private JSONArray markRetry(JSONArray logdataArray, String reason) {
        // A null array yields an empty array, so the caller stores nothing.
        if (logdataArray == null) {
            return new JSONArray();
        }

        if (TextUtils.isEmpty(reason)) {
            // With an empty reason the entries are returned unchanged, with no retry fields added.
            return logdataArray;
        }

        JSONArray result = new JSONArray();
        for (int i = 0; i < logdataArray.length(); i++) {
            try {
                JSONObject object = logdataArray.getJSONObject(i);
                // Copied through toString so the caller's objects are left unmodified.
                JSONObject jsonObject = new JSONObject(object.toString());

                int retryCount = 0;
                if (jsonObject.has("I_RetryCount")) {
                    retryCount = (int) jsonObject.get("I_RetryCount");
                }
                // An absent count becomes 1, and an entry already at 1 becomes 2. Each failed send
                // of the same entry adds one.
                jsonObject.put("I_RetryCount", ++retryCount);

                jsonObject.put("I_RetryReason", reason);
                result.put(jsonObject);

            } catch (JSONException e) {
                // An entry that fails to parse or update is left out of the result and therefore
                // not stored again.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 1분 주기로 저장된 로그를 최대 5개까지 읽어 서버로 전송하는 타이머를 설정한다.
     */
    public void makeLogTimer() {
        synchronized (timerLock) {
            if (null != timerTask) {
                // Cancelling the old task keeps repeated calls from stacking several periodic
                // sends on the same timer.
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, not on LogThread.
                    final Context context = getContext();

                    if (null == context) {
                        Logger2.logError("LogManager", "It is the time to saved log. but context is null");
                        return;
                    }

                    QueueFile queueFile = QueueFile.getInstance();

                    int fileCount = queueFile.size();
                    if (0 == fileCount) {
                        Logger2.logVerbose("LogManager",
                                "It is the time to saved log. but saved fail log is null or empty");
                        return;
                    }

                    Runtime rt = Runtime.getRuntime();
                    // Estimates heap still allocatable as max minus used, where used is total
                    // minus free. For example, max 256, total 100 and free 20 (MB) give 176 MB.
                    long remainMemoryMB = (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / (1024 * 1024);

                    if (minRemainMemoryMB > remainMemoryMB) {
                        Logger2.logVerbose("LogManager",
                                "It is the time to saved log. but remainMemoryMB : " + remainMemoryMB);
                        return;
                    }

                    JSONArray resultArray = new JSONArray();
                    // Stops at whichever comes first: fileCount peeks or batchSize entries. With
                    // 12 queued it gathers 5; with 3 queued it gathers at most 3. Null results are
                    // skipped, and an exception ends collection early with what was gathered.
                    for (int i = 0; i < fileCount; i++) {
                        try {
                            JSONObject object = queueFile.peek();
                            if (object != null) {
                                resultArray.put(object);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                        if (batchSize == resultArray.length()) {
                            break;
                        }
                    }

                    // Goes through the same send path, so a failed batch is marked for retry and
                    // added to the QueueFile again.
                    sendGameLogDataList(context, resultArray);
                }
            };
        }

        Logger2.logVerbose("LogManager", "getSendGameLogDataIntervalMin : " + 1);

        // The first run comes one minute after scheduling, and later runs follow every minute.
        long intervalMillis = 1 * 60 * 1000;

        try {
            // Timer throws IllegalStateException if the timer was cancelled; that is printed and
            // no periodic send is scheduled.
            timer.schedule(timerTask, intervalMillis, intervalMillis);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
