/*
 * Wraps one HTTP endpoint in a reusable request object built on Volley. Callers set headers, tag,
 * retries and timeout, then call an execute method. That method picks a default content type,
 * shapes the URL or body, and goes through dispatch to enqueue, which builds a StringRequest and
 * adds it to the shared queue. Success and every failure end in the same listener, which gets a
 * ChannelResult and the converter's output for the response or error body. Settings live in fields
 * and are read when a request is dispatched, so they must be set before the execute call.
 */
package app.network;

import android.net.Uri;
import android.text.TextUtils;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONObject;

import kotlin.text.Charsets;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

/**
 * T is whatever the converter produces; each listener call, failures included, gets a T made from
 * the response bytes or from an empty array.
 */
public class NetworkRequest<T> {
    private final String url;
    private final String httpMethod;
    private final Function1<byte[], T> converter;

    /**
     * The converter's wildcards are narrowed by an unchecked cast. Starting values are a 15 s
     * timeout, one retry and no content type; backoffMultiplier stays 0 until its setter is
     * called.
     */
    public NetworkRequest(String url, String httpMethod, Function1<? super byte[], ? extends T> converter) {
        this.url = url;
        this.httpMethod = httpMethod;
        this.converter = (Function1<byte[], T>) converter;

        timeoutInSeconds = 15;
        maxRetries = 1;
        contentType = "";

        headers = new HashMap<>();
    }

    /**
     * Matching is exact and case-sensitive, so "get" or " GET" returns -1, which dispatch treats
     * as an invalid method.
     */
    private int methodToCode(String httpMethod) {
        if (httpMethod == null) return -1;
        // method codes as expected by Request
        switch (httpMethod) {
            case "GET":
                return Request.Method.GET;
            case "POST":
                return Request.Method.POST;
            case "PUT":
                return Request.Method.PUT;
            case "DELETE":
                return Request.Method.DELETE;
            case "HEAD":
                return Request.Method.HEAD;
            case "OPTIONS":
                return Request.Method.OPTIONS;
            case "TRACE":
                return Request.Method.TRACE;
            case "PATCH":
                return Request.Method.PATCH;
        }
        return -1;
    }

    /**
     * Form-encodes params in the map's iteration order, e.g. {a: "1", b: "x y"} gives
     * "a=1&b=x%20y" as UTF-8 bytes; entries with an empty key are skipped.
     */
    private byte[] encodeParams(Map<String, String> params) {
        if (params.isEmpty()) {
            return new byte[0];
        }
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.length() == 0) {
                continue;
            }
            builder.appendQueryParameter(key, value);
        }
        // getEncodedQuery returns null when nothing was appended, as when every key was empty, so
        // that case also yields an empty body.
        String query = builder.build().getEncodedQuery();
        return query != null ? query.getBytes(Charsets.UTF_8) : new byte[0];
    }

    private void dispatch(String httpUrl,
                          String httpMethod,
                          byte[] body,
                          final Function2<? super ChannelResult, ? super T, Unit> listener,
                          Request.Priority priority,
                          boolean shouldCache) {

        // These early failures call the listener synchronously on the caller's thread before
        // anything is queued; the value passed is the converter applied to an empty array, e.g. an
        // empty JSONObject for the JSON converter.
        if (TextUtils.isEmpty(httpUrl)) {
            listener.invoke(new ChannelResult(65538, "url is null or empty"),
                    converter.invoke(new byte[0]));
            return;
        }

        int httpMethodCode = methodToCode(httpMethod);
        if (httpMethodCode < 0) {
            String err = "wrong method :  " + httpMethod;
            Logger2.logError("NetworkHelper", err);
            listener.invoke(new ChannelResult(65538, err),
                    converter.invoke(new byte[0]));
            return;
        }

        // mask 8 leaves the fourth constructor argument at its default
        enqueue(httpUrl, httpMethodCode, priority, shouldCache, new RetryPolicy(timeoutInSeconds * 1000, maxRetries, backoffMultiplier, null, 8, null), body, listener);
    }

    /**
     * Builds both callbacks around the caller's listener and this instance's converter, configures
     * the request, then queues it under logTag, which is null unless setTag was called.
     */
    private void enqueue(String url, final int method, Request.Priority priority,
                         boolean shouldCache, RetryPolicy retryPolicy, final byte[] body,
                         final Function2<? super ChannelResult, ? super T, Unit> listener) {

        // The response String is turned back into UTF-8 bytes so the same converter used for error
        // bodies runs here too; the result code is 0.
        Response.Listener<String> successListener = (String response) -> {
            logResponse(response);
            ChannelResult result = new ChannelResult(0, "Success");
            listener.invoke(result, converter.invoke(response.getBytes(Charsets.UTF_8)));
        };

        // Failures reach the same listener instead of being thrown. ServerError gives 65540,
        // TimeoutError or NoConnectionError gives 65539, and anything else gives 65538.
        Response.ErrorListener errorListener = error -> {
            ChannelResult result;
            T convertedResult;
            final int httpStatusCode;
            if (error != null) {
                // The message starts with the error's simple class name, then any message and
                // response body, e.g. a ServerError with no message and body "oops" gives
                // "ServerError Response oops"; the same text is logged and put into the
                // ChannelResult.
                StringBuilder err = new StringBuilder(error.getClass().getSimpleName());
                if (!TextUtils.isEmpty(error.getMessage())) {
                    err.append(" [Error Message] ").append(error.getMessage());
                }
                String responseString = null;
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    httpStatusCode = networkResponse.statusCode;
                    byte[] data = networkResponse.data;
                    if (data != null && data.length != 0) {
                        responseString = new String(data, Charsets.UTF_8);
                        err.append(" Response ").append(responseString);
                    }
                } else {
                    // Without a network response the status code is reported as 0.
                    httpStatusCode = 0;
                }

                logError(err.toString());

                if (error instanceof ServerError) {
                    result = new ChannelResult(65540, err.toString(), httpStatusCode);
                } else if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                    result = new ChannelResult(65539,
                            err.toString(),
                            httpStatusCode);
                } else {
                    result = new ChannelResult(65538, err.toString(), httpStatusCode);
                }
                // convert the error body, or an empty body when there is none
                if (responseString == null) {
                    convertedResult = converter.invoke(new byte[0]);
                } else {
                    convertedResult = converter.invoke(responseString.getBytes(Charsets.UTF_8));
                }

            } else {
                // A null error still reaches the listener, with code 65539 and a conversion of an
                // empty body.
                logError(null);
                result = new ChannelResult(65539, "Unknown Error");
                convertedResult = converter.invoke(new byte[0]);
            }

            listener.invoke(result, convertedResult);
        };

        StringRequest request = new StringRequest(
                method,
                url,
                priority,
                headers,
                successListener,
                errorListener);
        request.setShouldCache(shouldCache);
        // Server errors are retried as well, bounded by the RetryPolicy that dispatch built from
        // maxRetries, timeout and backoff.
        request.setShouldRetryServerErrors(true);
        request.setRetryPolicy(retryPolicy);
        request.setContentType(contentType, "UTF-8");
        request.setBody(body);
        // logRequest stamps startTime just before queuing, so the time logResponse reports
        // includes time spent waiting in the queue.
        logRequest(body);
        RequestQueueManager.getInstance().addToQueue(request, logTag);
    }


    // region helpers
    private String logTag;
    private boolean loggingDisabled;
    private long startTime;
    private long elapsedTime;
    private void logError(String error) {
        if (!loggingDisabled) {
            // hashCode serves as an id tying this instance's request, response and warning log
            // entries together.
            Logger2.logHttpWarning(this.hashCode(), httpMethod, url, error);
        }
    }

    private void logResponse(String body) {
        // Nanoseconds become milliseconds by integer division, e.g. 1,234,567,890 ns gives 1234
        // ms; this timing line is logged whatever loggingDisabled holds.
        elapsedTime = (System.nanoTime() - startTime) / (1000 * 1000);
        Logger2.logVerbose("NetworkHelper", url + " : " + elapsedTime + "ms");
        if (!loggingDisabled) {
            Logger2.logHttpResponse(this.hashCode(), httpMethod, url, body);
        }
    }

    /**
     * The body is decoded as UTF-8 only for the log; a null body is logged as null.
     */
    private void logRequest(final byte[] body) {
        startTime = System.nanoTime();
        if (!loggingDisabled) {
            Logger2.logHttpRequest(this.hashCode(),
                    httpMethod,
                    url,
                    headers,
                    body != null ? new String(body, Charsets.UTF_8) : null);
        }
    }

    /**
     * Keeps any query already in the URL and appends params after it, e.g. an existing "x=1" plus
     * {a: "b c"} gives "x=1&a=b%20c"; unlike encodeParams, empty keys are not skipped.
     */
    private String buildUrlWithParams(String httpUrl, Map<String, String> params) {

        Uri.Builder builder = Uri.parse(httpUrl).buildUpon();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder.toString();
    }
    // endregion

    // region public api

    public void addHeader(String key, String value) {
        // An empty key is rejected with a warning and nothing is stored.
        if (key.length() == 0) {
            Logger2.logWarning("NetworkHelper", "Header key is null.");
            return;
        }
        // A value holding any character at or below 31 or at or above 127, such as a tab or "é",
        // makes the whole header be dropped without a log; an empty value passes.
        for (int i = 0, length = value.length(); i < length; i++) {
            char c = value.charAt(i);
            if ((c <= 31 || c >= 127)) {
                return;
            }
        }
        // Content-Type is matched case-insensitively and also fills contentType, which stops the
        // execute methods from choosing a default; the header stays in the map too.
        if (key.equalsIgnoreCase("Content-Type")) {
            contentType = value;
        }
        // Keys are case-sensitive, so "Accept" and "accept" become two entries, while a repeated
        // identical key replaces the older value.
        headers.put(key, value);
    }

    /**
     * Each entry goes through addHeader, so invalid entries are skipped one by one while the rest
     * are added.
     */
    public void addHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> headerEntry :headers.entrySet()) {
            addHeader(headerEntry.getKey(), headerEntry.getValue());
        }
    }

    /**
     * With no parameters a GET keeps its URL's own query, and every other method sends an empty
     * body.
     */
    public void execute(Function2<? super ChannelResult, ? super T, Unit> listener) {
        executeWithParams(Collections.emptyMap(), listener);
    }

    public void executeWithParams(Map<String, String> params, Function2<? super ChannelResult, ? super T, Unit> listener) {
        // The default is written into the field and kept, so a later executeJson on the same
        // instance still sends the form content type.
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/x-www-form-urlencoded";
        }
        // Only an exact "GET" puts params in the URL with an empty body; every other method, HEAD
        // and DELETE included, sends them form-encoded in the body.
        if (Intrinsics.areEqual(httpMethod,"GET")) {
            dispatch(buildUrlWithParams(url, params),
                    httpMethod,
                    new byte[0],
                    listener,
                    Request.Priority.IMMEDIATE,
                    false);
        } else {
            dispatch(url,
                    httpMethod,
                    encodeParams(params),
                    listener,
                    Request.Priority.IMMEDIATE,
                    false);

        }
    }

    /**
     * The JSON text becomes the body whatever the method, sent at IMMEDIATE priority without
     * caching.
     */
    public void executeJson(JSONObject jsonObject, Function2<? super ChannelResult, ? super T, Unit> listener) {
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/json";
        }
        dispatch(url,
                httpMethod,
                jsonObject.toString().getBytes(Charsets.UTF_8),
                listener,
                Request.Priority.IMMEDIATE,
                false);
    }

    /**
     * Unlike the other execute methods this one queues at NORMAL priority; the bytes are passed on
     * as the body unchanged.
     */
    public void executeBytes(byte[] bytes, Function2<? super ChannelResult, ? super T, Unit> listener) {
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/octet-stream";
        }
        dispatch(url,
                httpMethod,
                bytes,
                listener,
                Request.Priority.NORMAL,
                false);
    }

    /**
     * The tag goes to the queue with each request this instance sends afterwards.
     */
    public void setTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Takes effect at the next execute call, because dispatch builds a new RetryPolicy each time.
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setBackoffMultiplier(float backoffMultiplier) {
        this.backoffMultiplier = backoffMultiplier;
    }

    public void setTimeoutSeconds(int timeoutInSeconds) {
        // Read at dispatch and multiplied by 1000, so the default 15 becomes 15000 ms in the
        // RetryPolicy.
        this.timeoutInSeconds = timeoutInSeconds;
    }
    // endregion

    private int timeoutInSeconds;
    private int maxRetries;
    private float backoffMultiplier;
    private Map<String, String> headers;
    private String contentType;

    /**
     * Shared stateless converters; passing one to the constructor fixes T as JSONObject, String or
     * byte[].
     */
    private static final Function1<byte[], JSONObject> jsonConverter = JsonBodyConverter.INSTANCE;
    private static final Function1<byte[], String> stringConverter = StringBodyConverter.INSTANCE;
    private static final Function1<byte[], byte[]> bytesConverter = IdentityBytesConverter.INSTANCE;

    public static final Companion Companion = new Companion(null);

    /**
     * Static shortcut that delegates to Companion, returning the same shared singleton.
     */
    public static final Function1<byte[], String> getStringConverter() {
        return Companion.getStringConverter();
    }

    public static final Function1<byte[], JSONObject> getJsonConverter() {
        return Companion.getJsonConverter();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public so the static Companion field can create it with a null marker; the marker is
         * ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Function1<byte[], JSONObject> getJsonConverter() {
            return jsonConverter;
        }

        public final Function1<byte[], String> getStringConverter() {
            return stringConverter;
        }

    }
}
