/*
 * Keeps a plain-text trace file in the app's internal files directory and sends platform log
 * records as JSON. writeWithTimestamp stamps each entry with the time of day and appends it
 * through writeFile. readLog returns the whole file as UTF-8 text, and writeFile with empty data
 * deletes it. sendPlatformLog and queueGameLog build the same JSON record and hand it to Message2.
 * When that send returns non-zero, they fall back to LogManager through saveGameLogData or
 * addGameLogData respectively.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.log.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.adid.SdkUtils;
import app.kit.Message2;
import app.bridge.TraceLogListener;
import zalvovan.session.Logger2;

/**
 * 트레이스로그 관련 기능을 제공한다.
 */
public class TraceLog {

    // region ***** field
    private SimpleDateFormat    dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private List<TraceLogListener> listeners = new ArrayList<>();
    /**
     * This is the file name under getFilesDir that writeFile and readLog share.
     */
    private final String fileName = "traceLog";

    private TraceLog() {}

    private static class InstanceHolder {
        static final TraceLog INSTANCE = new TraceLog();
    }

    public static TraceLog getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addListener(TraceLogListener listener) {
        listeners.add(listener);
    }
    // endregion ***** field



    // region ***** generate trace log
    public synchronized void writeWithTimestamp(String data) {
        // The method is synchronized, so entries from several threads are appended one at a time
        // and share the single SimpleDateFormat. Each entry starts with two line breaks and
        // HH:mm:ss, e.g. 14:03:07 login. Even empty data produces a non-empty entry, so it never
        // deletes the file.
        Context context = ActivityManager2.getInstance().getContext();
        if (context == null) {
            Log.w("TraceLog", "context is null");
            return ;
        }

        Date now = new Date();
        StringBuffer writeData = new StringBuffer();
        writeData.append("\n\n");
        writeData.append(dateFormat.format(now));
        writeData.append(" ");
        writeData.append(data);

        writeFile(context, writeData.toString());
    }
    // endregion ***** trace log


    public String getCallerInfo() {
        // Index 0 is this method and index 1 its caller, so index 2 is the caller's caller. The
        // package is stripped, giving text such as [LoginView.onClick() : 42]. Fewer than three
        // frames gives [unknown].
        StackTraceElement[] elements = new Throwable().fillInStackTrace().getStackTrace();
        if (3 > elements.length)
            return " [unknown]";

        StringBuffer sb = new StringBuffer();
        sb.append(" [");
        String className = elements[2].getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        sb.append(className);
        sb.append(".");
        sb.append(elements[2].getMethodName());
        sb.append("() : ");
        sb.append(elements[2].getLineNumber());
        sb.append("]");

        return sb.toString();
    }

    /**
     * 트레이스 로그를 파일에서 읽어 와서 String 으로 반환한다.
     */
    public String readLog(Context context) {
        String result = null;
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            Logger2.logVerbose(fileName, "traceLog is not exits");
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // The whole file is read into one buffer sized by its length. Any exception is printed
            // and null is returned.
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            result = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void sendPlatformLog(Context context, int logId, int logDetailId, Map<String, Object> data) {
        // A null map is replaced by an empty one, so toJson always receives a map.
        if(data == null)
            data = new HashMap<>();

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("I_LogId"    , logId);
            jsonObj.put("I_LogDetailId"    , logDetailId);
            jsonObj.put("I_PCSeq"    , "0");
            jsonObj.put("I_LogDes" , SdkUtils.toJson(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle option = new Bundle();
        option.putString("logDataJSON", jsonObj.toString());

        Message2.TransferMessage message = new Message2.TransferMessage();
        message.component = "Core";
        message.receiver = "Log";
        message.uri = "log/send/platform";
        message.requestParams = option;

        // A non-zero return from Message2.send is treated as failure. The record then gets an
        // I_GameCode field and is handed to LogManager.saveGameLogData with the given context.
        if(Message2.send(message) != 0) {
            try {
                jsonObj.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().saveGameLogData(context, jsonObj);
        }
    }

    public void queueGameLog(int logId, int logDetailId, Map<String, Object> data) {
        if(data == null)
            data = new HashMap<>();

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("I_LogId"    , logId);
            jsonObj.put("I_LogDetailId"    , logDetailId);
            jsonObj.put("I_PCSeq"    , "0");
            jsonObj.put("I_LogDes" , SdkUtils.toJson(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle option = new Bundle();
        option.putString("logDataJSON", jsonObj.toString());

        Message2.TransferMessage message = new Message2.TransferMessage();
        message.component = "Core";
        message.receiver = "Log";
        message.uri = "log/send/platform";
        message.requestParams = option;

        // This uses the same fallback as sendPlatformLog but calls addGameLogData, which takes no
        // context.
        if(Message2.send(message) != 0) {
            try {
                jsonObj.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogManager.getInstance().addGameLogData(jsonObj);
        }
    }

    /**
     * Null or empty data deletes the trace file, which gives callers a way to clear it. Any other
     * data is appended as UTF-8 bytes, because the stream opens in append mode.
     */
    public void writeFile(Context context, String writeData) {
        File file = new File(context.getFilesDir(), fileName);
        if (TextUtils.isEmpty(writeData)) {
            if (file.exists()) {
                file.delete();
            }
            return ;
        }
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            byte[] buf = writeData.getBytes("UTF-8");
            fos.write(buf);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
