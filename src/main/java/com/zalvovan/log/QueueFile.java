/*
 * Keeps JSONObject entries in a file-backed FIFO queue that survives restarts, through a single
 * shared instance. Every public method first calls initFileQueue, which creates the queue once a
 * Context is available from ActivityManager2. Until that succeeds, add only logs, size returns 0
 * and peek returns null. The inner converter writes each entry as JSON text and parses it back
 * when the queue is read.
 */
package com.zalvovan.log;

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

public class QueueFile {

  private final String tag = QueueFile.class.getSimpleName();

  /**
   * Stays null until initFileQueue succeeds; every public method checks it before use.
   */
  FileObjectQueue<JSONObject> fileObjectQueue;

  private QueueFile() {
  }

  /**
   * The holder class is loaded only on the first getInstance call, and JVM class initialization
   * creates the instance exactly once.
   */
  private static class QueueFileHolder {
    final static QueueFile instance = new QueueFile();
  }

  public static QueueFile getInstance() {
    return QueueFileHolder.instance;
  }

  /**
   * Returns early only once the queue exists, so a failed attempt, such as a null Context, is
   * retried on the next public call.
   */
  private void initFileQueue() {
    if (fileObjectQueue != null) {
      return;
    }

    Context context = ActivityManager2.getInstance().getContext();
    if (context == null) {
      Logger2.logError(tag, "context is null");
      return;
    }

    try {
      JSONConverter converter = new JSONConverter();
      // The fixed file name makes each launch reopen the same queue, keeping unsent entries.
      File file = new File(context.getFilesDir(), "Zalvovan_Fail_Log");
      fileObjectQueue = new FileObjectQueue<>(file, converter);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  public void add(JSONObject jsonObject) {
    initFileQueue();

    if (jsonObject == null) {
      Logger2.logError(tag, "jsonObject is null");
      return;
    }

    if (fileObjectQueue != null) {
      fileObjectQueue.add(jsonObject);
    } else {
      Logger2.logError(tag, "fileObjectQueue is null");
    }
  }

  public int size() {
    initFileQueue();
    if (fileObjectQueue == null) {
      Logger2.logError(tag, "fileObjectQueue is null");
      return 0;
    }

    return fileObjectQueue.size();
  }

  public JSONObject peek() {
    initFileQueue();
    if (fileObjectQueue == null) {
      Logger2.logError(tag, "fileObjectQueue is null");
      return null;
    }

    // An empty queue gives null, the same as an uninitialized one.
    int fileObjectQueueSize = fileObjectQueue.size();
    Logger2.logVerbose(tag, "fileObjectQueue.size() " + fileObjectQueueSize);
    if (fileObjectQueueSize == 0) {
      return null;
    }

    // The head entry is taken off the queue once it has been read
    JSONObject result = fileObjectQueue.peek();
    fileObjectQueue.remove();

    return result;
  }

  /**
   * A non-static inner class, so it can log with the outer class's tag.
   */
  public class JSONConverter implements FileObjectQueue.Converter<JSONObject> {
    @Override
    public JSONObject from(byte[] bytes) {
      if (bytes == null) {
        Logger2.logError(tag, "bytes is null");
        return null;
      }

      JSONObject result = null;
      try {
        // Bytes that are not valid JSON give null instead of throwing.
        result = new JSONObject(new String(bytes));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return result;
    }

    @Override
    public void toStream(JSONObject jsonObject, OutputStream outputStream) {
      if (jsonObject == null) {
        Logger2.logError(tag, "jsonObject is null");
        return;
      }

      if (outputStream == null) {
        Logger2.logError(tag, "outputStream is null");
        return;
      }

      try {
        outputStream.write(jsonObject.toString().getBytes("UTF-8"));
        outputStream.close();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
