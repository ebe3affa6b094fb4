/*
 * Lets a web page pick an image and upload it as multipart form data, then reports the server's
 * answer back to the page. The page calls openFileChooser with an upload URL, JSON form fields,
 * JSON restrictions and a JavaScript function name; these are kept in fields, and the document
 * picker starts under requestCode. executeUpload takes the chosen Uri, reads its name, size and
 * MIME type, checks the restrictions and runs uploadImage off the calling thread. Results and
 * restriction errors reach the page through callJSCallback, which then clears per-upload state
 * with resetMetaData.
 */
package com.zalvovan.uiview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import zalvovan.session.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adid.SdkUtils;
import app.adid.ThreadPoolManager;

public class FileUploader {

    private static final String TAG = "JavascriptInterface";
    /**
     * Goes into the Content-Type header, before each part, and, with "--" added on both sides,
     * after the last part.
     */
    private String boundary = "---BoundarygeZyfYwdYGqLKZ--";
    private int requestCode;
    private Activity activity;
    private android.webkit.WebView webView;
    private String url;
    private Map<String, Object> parameters;
    private List<Object> extensions;
    private int maxSize;
    private int maxCount;
    private String callback;
    private String restrictionsAlertYn;

    /**
     * Filled by setMetaData and read by checkRestrictions and getFileString.
     */
    private String displayName;
    private int size;
    private String mimeType;


    public FileUploader(Activity activity, android.webkit.WebView webView, int requestCode) {
        this.activity = activity;
        this.webView = webView;
        this.requestCode = requestCode;
    }

    /**
     * Passes only when the extension for the MIME type is in the allowed list (ignoring case) and
     * the size is positive and at most maxSize. An empty or missing list rejects every file. A
     * missing maxSize becomes 0 through optInt, so every size then fails. Example: maxSize 500000
     * with size 600000 gives code 210 or an alert.
     */
    private boolean checkRestrictions() {
        MimeTypeMap typeMap = MimeTypeMap.getSingleton();
        String extension = typeMap.getExtensionFromMimeType(mimeType);

        boolean isAllowedExtension = false;
        if (extensions != null && extensions.size() > 0) {
            for (Object ext : extensions) {
                String _ext = String.valueOf(ext);
                if (_ext.equalsIgnoreCase(extension)) {
                    isAllowedExtension = true;
                    break;
                }
            }
        }

        if (isAllowedExtension) {
            // Size is checked only after the extension passes, so a file that fails both checks is
            // reported as an extension error.
            if (maxSize > 0 && size > 0 && maxSize >= size) {
                return true;
            } else {

                // With restrictionsAlertYn "N", the page's callback gets a code, and the reset
                // happens later on the UI thread. Otherwise a localized alert is shown and state
                // is reset here.
                if (!TextUtils.isEmpty(restrictionsAlertYn) && restrictionsAlertYn.equalsIgnoreCase("N")) {
                    callJSCallback(String.valueOf(210), "file size error");
                } else {
                    String message = activity.getResources().getString(SdkUtils.getStringId(activity.getApplicationContext(), "nm_uiview_upload_size_error"));
                    webView.loadUrl("javascript:alert('" + message + "')");

                    resetMetaData();
                }
                return false;
            }
        }

        if (!TextUtils.isEmpty(restrictionsAlertYn) && restrictionsAlertYn.equalsIgnoreCase("N")) {
            callJSCallback(String.valueOf(310), "file extension error");
        } else {
            String message = activity.getResources().getString(SdkUtils.getStringId(activity.getApplicationContext(), "nm_uiview_upload_extension_error"));
            webView.loadUrl("javascript:alert('" + message + "')");
            resetMetaData();
        }
        return false;
    }

    /**
     * Builds the file part's header with a fixed field name, the display name as filename and the
     * MIME type, ending in the blank line after which uploadImage streams the bytes.
     */
    private String getFileString(Uri uri) {
        StringBuilder builder = new StringBuilder();
        String boundary = this.boundary;
        // 키 고정
        String name = "files";
        // 디스플레이명이 실제 파일명 대신에 사용

        String contentDisposition = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + displayName + "\"\r\n";

        String contentType = "Content-Type:" + mimeType + "\r\n";
        builder.append("--").append(boundary).append("\r\n");
        builder.append(contentDisposition);
        builder.append(contentType).append("\r\n");

        return builder.toString();
    }

    /**
     * Each form field becomes its own part, with a blank line between its header and its value.
     * Iterating needs parameters to be set, which holds only when openFileChooser parsed params.
     */
    private String getParamString() {
        StringBuilder builder = new StringBuilder();
        String boundary = this.boundary;

        Iterator<?> itr = parameters.entrySet().iterator();
        while (itr.hasNext()) {
            String requestDisposition = "form-data; ";
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) itr.next();
            builder.append("--").append(boundary).append("\r\n");
            builder.append("Content-Disposition: ").append(requestDisposition).append("name=\"")
                    .append(entry.getKey()).append("\"").append("\r\n\r\n").append(entry.getValue())
                    .append("\r\n");
        }
        return builder.toString();
    }

    /**
     * restrictionsAlertYn and requestCode survive the reset; the next openFileChooser overwrites
     * restrictionsAlertYn.
     */
    private void resetMetaData() {
        // 파라메터 관련 Reset
        url = null;
        parameters = null;
        extensions = null;
        maxSize = -1;
        maxCount = -1;
        callback = null;
        // MetaData
        displayName = null;
        size = 0;
        mimeType = null;

    }

    @SuppressLint("NewApi")
    private void setMetaData(Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
            };
            cursor = activity.getContentResolver().query(uri, projection, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                size = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE));
                mimeType = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
                Logger2.logVerbose(TAG, displayName + ":" + mimeType + ":" + size);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Posts to the WebView's thread because uploadImage calls this from a worker thread. The
     * function named in callback receives the code and the body, and state is reset afterwards.
     */
    public void callJSCallback(String responseCode, String responseBody) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // quoted as JS string literals so the server response cannot break out of the call
                webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(responseCode) + ", "
                        + JSONObject.quote(responseBody) + ")");
                resetMetaData();
            }
        });

    }

    /**
     * Metadata must be read before checkRestrictions. The upload runs on the shared pool, or on a
     * new thread when there is no pool.
     */
    public void executeUpload(final Uri uri) {
        setMetaData(uri);
        if (!checkRestrictions()) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                uploadImage(uri);
            }
        };

        ThreadPoolExecutor executor = ThreadPoolManager.getInstance().getExecutor();
        if (executor == null) {
            new Thread(runnable).start();
        } else {
            executor.execute(runnable);
        }
    }

    /**
     * Both JSON objects are parsed in one try block, so a bad params string leaves the
     * restrictions unread. A missing "extensions" array throws and skips maxSize, maxCount and the
     * alert flag. A JSONException is only printed.
     */
    @JavascriptInterface
    public void openFileChooser(String url, String params, String restrictions, String callback) {
        Logger2.logVerbose(TAG, "openFileChooser For For Android 4.4+");

        this.url = url;
        try {
            JSONObject jsonParameters = new JSONObject(params);
            parameters = SdkUtils.toMap(jsonParameters);

            JSONObject jsonRestrictions = new JSONObject(restrictions);
            JSONArray jsonExtensions = jsonRestrictions.getJSONArray("extensions");
            extensions = SdkUtils.toList(jsonExtensions);
            maxSize = jsonRestrictions.optInt("maxSize");
            maxCount = jsonRestrictions.optInt("maxCount");
            // 용량초과시 전송 예외처리
            restrictionsAlertYn = jsonRestrictions.optString("restrictionsAlertYn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.callback = callback;
        openSelectImage();
    }

    /**
     * The picker's result goes back to the activity under requestCode.
     */
    public void openSelectImage() {
        if (activity == null) {
            Logger2.logError(TAG, "activity is null");
            return;
        }
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");

        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Writes the form fields, the file part header, the file bytes in 1 KB chunks and the closing
     * boundary, in that order. Connection and stream errors are only printed, so the page gets no
     * callback and the upload state stays set.
     */
    public void uploadImage(Uri uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));

            dos.write(getParamString().getBytes("UTF-8"));
            dos.write(getFileString(uri).getBytes("UTF-8"));
            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");

            FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);

            try {
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int bytesRead = inputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    dos.write(buffer, 0, bytesRead);
                    bytesRead = inputStream.read(buffer, 0, bufferSize);
                }
            } finally {
                inputStream.close();
            }
            dos.writeBytes("\r\n");

            dos.writeBytes("--");
            dos.writeBytes(boundary);
            dos.writeBytes("--");
            dos.writeBytes("\r\n");

            dos.flush();
            dos.close();

            int responseCode = connection.getResponseCode();
            // Codes below 200, such as the -1 HttpURLConnection gives for a reply that is not
            // valid HTTP, get no callback.
            if (responseCode >= HttpURLConnection.HTTP_OK) {
                // 4xx and 5xx bodies come on the error stream
                InputStream body = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
                // A null error stream is read as empty. Lines are joined without their line
                // breaks.
                BufferedReader reader = new BufferedReader(new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0])));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                connection.getResponseMessage();
                callJSCallback(String.valueOf(responseCode), response.toString());
            }
            connection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
