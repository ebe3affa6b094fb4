/*
 * Wraps a Tape FileObjectQueue of JSONObjects stored under fileName in the app's files directory,
 * opening the file on first use. Every public method calls initObjectQueue first, because the
 * Android context may not exist when the object is constructed. Until it does, add drops entries,
 * peek returns null and size returns 0, each with an error log. JSONConverter turns entries into
 * UTF-8 JSON text for the file and back.
 */
package com.zalvovan.log.impl;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import zalvovan.session.Logger2;

import app.auth.ActivityManager2;

import com.squareup.tape.FileObjectQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 파일 기반 객체 큐를 관리하는 클래스
 *
 */
public class QueueFile {

    private final String TAG = QueueFile.class.getSimpleName();
    String fileName = "";
    FileObjectQueue<JSONObject> objectQueue;

    public QueueFile(String strFileName) {
        this.fileName = strFileName;
    }

    /**
     * Retried on every call until it succeeds; an I/O error while opening the file leaves
     * objectQueue null, so the next call tries again.
     */
    private void initObjectQueue() {
        if (objectQueue != null) {
            return;
        }

        Context context = ActivityManager2.getInstance().getContext();
        if (context == null) {
            Logger2.logError(TAG, "context is null");
            return;
        }

        try {
            if (objectQueue == null) {
                JSONConverter converter = new JSONConverter();
                File file = new File(context.getFilesDir(), fileName);
                objectQueue = new FileObjectQueue<>(file, converter);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null entry or an unopened queue is only logged, so the caller gets no signal that nothing
     * was stored.
     */
    public void add(JSONObject logData) {
        initObjectQueue();
        if (logData == null) {
            Logger2.logError(TAG, "jsonObject is null");
        } else if (objectQueue != null) {
            objectQueue.add(logData);
        } else {
            Logger2.logError(TAG, "fileObjectQueue is null");
        }
    }

    /**
     * Returns the oldest entry without removing it, or null when the queue is empty or not yet
     * open.
     */
    public JSONObject peek() {
        initObjectQueue();
        if (objectQueue != null) {
            int queueSize = objectQueue.size();
            Logger2.logVerbose(TAG, "fileObjectQueue.size() " + queueSize);

            if (queueSize != 0) {
                return objectQueue.peek();
            }
        } else {
            Logger2.logError(TAG, "fileObjectQueue is null");
        }

        return null;
    }

    /**
     * Removing from an empty or unopened queue does nothing beyond logging.
     */
    public void remove() {
        initObjectQueue();
        if (objectQueue != null) {
            int queueSize = objectQueue.size();
            Logger2.logVerbose(TAG, "fileObjectQueue.size() " + queueSize);

            if (queueSize != 0) {
                objectQueue.remove();
            }
        } else {
            Logger2.logError(TAG, "fileObjectQueue is null");
        }
    }

    /**
     * Returns 0 for an unopened queue, so callers treat it the same as an empty one.
     */
    public int size() {
        initObjectQueue();
        if (objectQueue != null) {
            return objectQueue.size();

        } else {
            Logger2.logError(TAG, "fileObjectQueue is null");
            return 0;
        }
    }

    public class JSONConverter implements FileObjectQueue.Converter<JSONObject> {

        @Override
        public JSONObject from(byte[] bytes) {
            if (bytes == null) {
                Logger2.logError(TAG, "bytes is null");
                return null;
            }

            try {
                return new JSONObject(new String(bytes));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void toStream(JSONObject jsonObject, OutputStream outputStream) {
            if (jsonObject == null) {
                Logger2.logError(TAG, "jsonObject is null");
            } else if (outputStream != null) {
                try {
                    outputStream.write(jsonObject.toString().getBytes("UTF-8"));
                    outputStream.close();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Logger2.logError(TAG, "outputStream is null");
            }
        }
    }
}
