/*
 * Wraps one Volley HTTP call. The constructor records url and method and sets defaults: a 5 s
 * timeout, 1 retry and backoff 2. Unless the url is a log url, it also fills the shared headers
 * map with device, locale, region and extra headers, plus a Cookie header. post, postJson,
 * postBytes and get choose a content type and body, then execute builds a StringRequest and adds
 * it to the default queue of RequestQueueManager; loadBitmap does the same with an ImageRequest.
 * Volley listeners time the call, log it and report a ChannelResult to the caller's callback.
 */
package app.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalvovan.log.ZalvovanLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;
import zalvovan.session.SdkConfig;

import app.adid.SdkUtils;
import app.auth.ActivityManager2;
import app.auth.SessionManager;

import params.ExtraParams;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

public class HttpRequest {

    private static final String TAG = "r3.b";
    /**
     * Set from System.nanoTime() by markStart just before the request is queued; logElapsed reads
     * it.
     */
    protected long startTime;
    /**
     * Round-trip time in whole milliseconds, written by logElapsed and reported by sendLatency, so
     * it only holds a value once a response has arrived.
     */
    protected long elapsedMs;

    protected String url;
    protected String method;
    protected String charset;
    protected int retryCount;
    protected float backoff;
    /**
     * Passed by reference to StringRequest and ImageRequest as their request headers; Content-Type
     * is never stored here (see addHeader).
     */
    protected Map<String, String> headers = new HashMap();
    /**
     * Seconds; each retry policy receives timeoutSec * 1000 ms.
     */
    protected int timeoutSec;
    /**
     * Set by an explicit Content-Type header, or by the first post variant that finds it empty;
     * after that, later calls keep this value.
     */
    protected String contentType;

    public HttpRequest(String url, String method) {
        this.init(url, method, "utf-8", null);
    }

    private void markStart() {
        startTime = System.nanoTime();
    }

    /**
     * Joins the cookies as pairs, each followed by "; ", e.g. [NS_Lang=ko_KR, NS_Region=] gives
     * "NS_Lang=ko_KR; NS_Region=; ". It stores the result through addHeader, so one cookie value
     * with a control or non-ASCII character drops the whole Cookie header.
     */
    private void addCookies(List<String> cookies) {

        if (cookies == null)
            return;

        StringBuilder cookiesBuf = new StringBuilder();
        for (String cookie : cookies) {
            cookiesBuf.append(cookie.concat("; "));
        }
        addHeader("Cookie", cookiesBuf.toString());
    }

    /**
     * Matching is case-sensitive, so "get" or "PATCH" yields -1, which execute and loadBitmap turn
     * into a 65538 result.
     */
    private int methodCode(String method) {

        if (TextUtils.isEmpty(method))
            return -1;

        int httpMethod = 0;

        switch (method) {
            case "DELETE":
                httpMethod = Request.Method.DELETE;
                break;

            case "GET":
                httpMethod = Request.Method.GET;
                break;

            case "POST":
                httpMethod = Request.Method.POST;
                break;

            case "PUT":
                httpMethod = Request.Method.PUT;
                break;

            default:
                httpMethod = -1;
                break;
        }

        return httpMethod;
    }

    /**
     * Pairs with empty keys are skipped, null values become empty, and keys and values are
     * URL-encoded in charset, e.g. {q: "a b", n: null} gives "q=a+b&n=", in the map's iteration
     * order. Returns "" for a null or empty map or an unsupported charset.
     */
    private String encodeParams(Map<String, String> params) {
        if (params == null || params.size() <= 0) {
            return "";
        }

        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {

                String key = entry.getKey();
                if (TextUtils.isEmpty(key))
                    continue;

                String val = entry.getValue();
                if (val == null)
                    val = "";

                encodedParams.append(URLEncoder.encode(key, charset));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(val, charset));
                encodedParams.append('&');
            }
            // Removes the '&' the loop leaves after the last pair, if any pair was written.
            if (encodedParams.length() > 0)
                encodedParams.deleteCharAt(encodedParams.length() - 1);
            return encodedParams.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Requests to the log urls are kept out of the HTTP log. logBody, logSuccess and logError all
     * pass this.hashCode(), so the request, response and error lines of one call share an id.
     */
    private void logError(String errorMessage) {

        if (isLogUrl()) {
            // 로그 url의 요청은 출력하지 않는다.
            return;
        }

        Logger2.logHttpWarning(this.hashCode(), method, url, errorMessage);
    }

    private void logSuccess(String responseMessage) {

        if (isLogUrl()) {
            // 로그 url의 요청은 출력하지 않는다.
            return;
        }

        Logger2.logHttpResponse(this.hashCode(), method, url, responseMessage);
    }

    /**
     * The body is decoded with the platform default charset only for the log message; a null body
     * logs the headers alone.
     */
    private void logBody(byte[] body) {

        if (isLogUrl()) {
            // 로그 url의 요청은 출력하지 않는다.
            return;
        }

        String message = null;
        if (body != null)
            message = new String(body);

        Logger2.logHttpRequest(this.hashCode(), method, url, headers, message);
    }

    /**
     * Changes url in place: a url that already holds "?" gets "&" unless it ends with one, e.g.
     * base?a=1 plus b=2 gives base?a=1&b=2, while base plus b=2 gives base?b=2. The longer url
     * stays in the field for any later call.
     */
    private void appendParams(String params) {

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(params))
            return;

        if (url.contains("?")) {
            String token = url.substring(url.length() - 1);
            if (!token.equals("&"))
                url += "&";

            url += params;

        } else {
            url += "?" + params;
        }
    }

    /**
     * Returns true when the response belongs to the latency endpoint, which makes onResponse skip
     * the caller's callback. That needs a non-empty latencyUrl constant containing this request's
     * host and a current context; otherwise it returns false and the normal callback runs.
     */
    private boolean sendLatency(String response) {
        final int LATENCY_NETWORK_KIND_GLOBAL = 3;

        SessionManager manager = SessionManager.getInstance();
        String latencyUrl = manager.getConstant("latencyUrl");

        if (TextUtils.isEmpty(latencyUrl)) {
            Logger2.logVerbose(TAG, "latencyUrl is null or empty");
            return false;

        } else if (!latencyUrl.contains(getHost())) {
            Logger2.logVerbose(TAG, "Url is not latencyUrl.");
            return false;
        }

        Context context = ActivityManager2.getInstance().getContext();
        if (context == null) {
            Logger2.logVerbose(TAG, "Activity is null. don't send");

            return false;
        }

        String serverIp = new String("0");
        try {
            // A response that is not a JSON object still returns true, so it ends with no latency
            // report and no callback.
            JSONObject json = new JSONObject(response);
            serverIp = json.optString("serverIp", "0");

        } catch (JSONException e) {
            e.printStackTrace();

            return true;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("serverIp", serverIp);

        String clientIp = manager.getClientIp();
        // A missing serverIp or an empty client IP falls back to "0", so the report always carries
        // both fields.
        if (TextUtils.isEmpty(clientIp))
            clientIp = "0";
        params.put("clientIp", clientIp);

        params.put("decimalTimestamp", System.currentTimeMillis());
        // Relies on logElapsed having run first in onResponse.
        params.put("latency", elapsedMs);
        params.put("networkKind", SdkUtils.getNetworkType(context));

        String carrier = SdkUtils.getOperatorName(context);
        if (TextUtils.isEmpty(carrier))
            carrier = "NONE";

        params.put("carrier", carrier);

        ZalvovanLog.sendLatency(LATENCY_NETWORK_KIND_GLOBAL, params);
        return true;
    }

    /**
     * The headers parameter is init's argument, not the field; its entries are turned into
     * cookies. The Cookie header is added last, after every plain header.
     */
    private void addDefaultHeaders(Map<String, String> headers) {

        SessionManager sessionManager = SessionManager.getInstance();
        Context context = ActivityManager2.getInstance().getContext();
        Activity activity = ActivityManager2.getInstance().getActivity();

        // A known countryCode is sent twice, as countryCode and GeoLocation; when it is null, only
        // GeoLocation is sent, with an empty value.
        String countryCode = sessionManager.getCountryCode();
        if (countryCode != null) {
            addHeader("countryCode", countryCode);
        } else {
            countryCode = new String();
        }
        addHeader("GeoLocation", countryCode);
        addHeader("DeviceModel", SdkUtils.getDeviceModel());
        addHeader("TimeZone", SdkUtils.getTimeZoneOffsetShort());
        addHeader("NetworkStatus", SdkUtils.getNetworkType(context));
        addHeader("ScreenSize", SdkUtils.getScreenSize(activity));

        String language = Locale.getDefault().toString();
        addHeader("locale", language);
        addHeader("platform", "android");
        addHeader("version", SdkConfig.getVersion());
        addHeader("module", "sdk");

        String region = sessionManager.getRegion();
        boolean hasRegion = (region != null);

        // Each log parameter becomes its own header, with null values sent empty. Headers set
        // later, such as NMLanguage and NMRegion, replace a log parameter with the same key, since
        // headers is a map.
        Map<String, String> logParams = sessionManager.getLogParams();
        if (logParams != null) {

            for (String key : logParams.keySet()) {
                String value = logParams.get(key);
                if (value == null)
                    value = new String();

                addHeader(key, value);
            }
        }
        addHeader("NMLanguage", language);

        if (hasRegion)
            addHeader("NMRegion", region);
        else
            addHeader("NMRegion", new String());

        // Extra parameters with a null or empty value are left out, unlike the log parameters
        // above.
        Set<String> extraKeys = ExtraParams.getInstance().getKeys();
        if (extraKeys != null) {
            for (String key : extraKeys) {
                String value = ExtraParams.getInstance().getValue(key);
                if (!TextUtils.isEmpty(value))
                    addHeader(key, value);
            }
        }

        // The cookies always start with NS_Lang and NS_Region; addHeaders skips caller entries
        // with either name, in any case, so neither appears twice.
        List<String> cookies = new ArrayList<>();
        cookies.add("NS_Lang=" + language);

        if (hasRegion)
            cookies.add("NS_Region=" + region);
        else
            cookies.add("NS_Region=");

        this.addHeaders(headers, cookies);
        this.addCookies(cookies);
    }

    /**
     * Appends a key=value cookie for each caller entry, skipping empty keys and the two reserved
     * names; a null value gives "key=". A null map adds nothing, which is what the public
     * constructor passes.
     */
    private void addHeaders(Map<String, String> headers, List<String> cookies) {

        if (headers == null)
            return;

        for (String key : headers.keySet()) {
            if (TextUtils.isEmpty(key)) {
                Logger2.logWarning(TAG, "key is null or empty");
                continue;
            }

            if (key.equalsIgnoreCase("NS_Lang")) {
                Logger2.logVerbose(TAG, "already contains : NS_Lang");
                continue;
            }

            if (key.equalsIgnoreCase("NS_Region")) {
                Logger2.logVerbose(TAG, "already contains : NS_Region");
                continue;
            }

            String value = headers.get(key);
            if (value == null)
                value = new String();

            String cookie = key + "=" + value;
            cookies.add(cookie);
        }
    }

    private void logElapsed() {

        // Integer division truncates, e.g. 1,234,567,890 ns gives 1234 ms.
        elapsedMs = (System.nanoTime() - startTime) / 1000000L;

        String message = url + " : " + elapsedMs + "ms";
        Logger2.logVerbose(TAG, message);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setBackoff(float backoff) {
        this.backoff = backoff;
    }

    /**
     * Ignores an empty key or a null value. It also drops the header silently when any character
     * of the value is at or below U+001F or at or above U+007F, which rules out DEL and all
     * non-ASCII text. Content-Type goes to contentType so StringRequest can append the charset.
     */
    public void addHeader(String key, String value) {
        if (TextUtils.isEmpty(key) || value == null) {
            Logger2.logVerbose(TAG, "Header key or value is null.");
            return;
        }

        int length = value.length();
        for (int i = 0; i < length; ++i) {
            char c = value.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                return;
            }
        }

        if (key.equalsIgnoreCase("Content-Type"))
            contentType = value;
        else
            headers.put(key, value);
    }

    /**
     * Params are form-encoded once. For GET they go into the url and no body is sent; otherwise
     * they become the body, so a null or empty map posts an empty body.
     */
    public void post(Map<String, String> params, ResponseCallback callback) {

        if (TextUtils.isEmpty(contentType))
            contentType = "application/x-www-form-urlencoded";

        String encodedParams = this.encodeParams(params);
        // With the defaults this gives a 5000 ms timeout, 1 retry and backoff 2.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutSec * 1000, retryCount, backoff);
        if (method != null && method.equals("GET")) {
            this.appendParams(encodedParams);
            this.execute(Request.Priority.IMMEDIATE, false, retryPolicy,
                    null, callback);

        } else {
            this.execute(Request.Priority.IMMEDIATE, false, retryPolicy,
                    encodedParams.getBytes(), callback);
        }
    }

    public void postJson(JSONObject postData, ResponseCallback callback) {

        // Falls back to post(null), which sets the form content type if none was set yet.
        if (postData == null) {
            this.post(null, callback);
            return;
        }

        if (TextUtils.isEmpty(contentType))
            contentType = "application/json";

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutSec * 1000, retryCount, backoff);
        this.execute(Request.Priority.IMMEDIATE, false, retryPolicy,
                postData.toString().getBytes(), callback);
    }

    /**
     * Shared by every post variant. A missing url or an unknown method is reported as 65538
     * without queuing anything; otherwise the StringRequest's listeners report back to the
     * callback.
     */
    public void execute(Request.Priority priority, boolean shouldCache,
                        com.android.volley.RetryPolicy retryConfig, byte[] body, ResponseCallback callback) {

        if (TextUtils.isEmpty(url)) {
            if (null != callback) {
                callback.onReceive(new ChannelResult(65538, "url is null or empty"), null);
            }

            return;
        }

        int methodCode = methodCode(method);
        if (methodCode < 0) {
            if (null != callback) {
                String message = "wrong method :  " + method;
                Logger2.logError(TAG, message);
                callback.onReceive(new ChannelResult(65538, message), null);
            }

            return;
        }

        StringRequest stringRequest = new StringRequest(methodCode, url, priority, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Timing has to come before sendLatency, which reports elapsedMs.
                HttpRequest.this.logElapsed();
                if (HttpRequest.this.sendLatency(response)) {
                    // Global Latency Url로 전송인 경우, callback 하지 않는다.
                    Logger2.logVerbose(TAG, "isSendGlobalLatencyLog true. return");
                    return;
                }

                HttpRequest.this.logSuccess(response);
                if (null != callback) {
                    ChannelResult result = new ChannelResult(0, "Success");
                    callback.onReceive(result, response);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Result codes: 65540 when the server answered with an error status, and 65539 for
                // transport failures or a null error. The text carries the error class name, its
                // message and the response body when present.
                ChannelResult result = null;

                if (error != null) {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append(error.getClass().getSimpleName());
                    if (!TextUtils.isEmpty(error.getMessage())) {
                        errorMessage.append(" [Error Message] ").append(error.getMessage());
                    }

                    // Stays 0 when no HTTP response was received.
                    int statusCode = 0;
                    if (null != error.networkResponse) {
                        statusCode = error.networkResponse.statusCode;
                        if (null != error.networkResponse.data && error.networkResponse.data.length > 0) {
                            errorMessage.append(" [Response Data] ").append(new String(error.networkResponse.data));
                        }
                    }
                    HttpRequest.this.logError(errorMessage.toString());

                    // Logging happens even without a callback; only building the result is
                    // skipped.
                    if (null == callback) {
                        return;
                    }

                    if (error instanceof ServerError) {
                        // 400 , 404 , 50x 등 http응답은 받았으나 오류가 발생한 경우
                        result = new ChannelResult(65540, errorMessage.toString(), statusCode);

                    } else {
                        // TimeOut , NoConnection 등 서버 통신간 오류가 발생한 경우
                        result = new ChannelResult(65539, errorMessage.toString(), statusCode);
                    }
                } else {
                    HttpRequest.this.logError(null);

                    if (null == callback) {
                        return;
                    }

                    result = new ChannelResult(65539, "Unknown Error");
                }

                callback.onReceive(result, null);
            }
        });

        stringRequest.setShouldCache(shouldCache);
        stringRequest.setRetryPolicy(retryConfig);
        // StringRequest appends the charset, e.g. "application/json; charset=utf-8".
        stringRequest.setContentType(contentType, charset);
        stringRequest.setBody(body);

        this.logBody(body);

        // Start time is taken right before queuing, so elapsedMs covers queue wait and network
        // time, retries included.
        this.markStart();
        RequestQueueManager.getInstance().add(stringRequest);
    }

    /**
     * With a null map, a GET adds nothing to the url and a POST sends an empty form body.
     */
    public void get(ResponseCallback callback) {
        this.post(null, callback);
    }

    /**
     * Queued with NORMAL priority, unlike the IMMEDIATE used by post and postJson; a null body
     * falls back to post(null).
     */
    public void postBytes(byte[] body, ResponseCallback callback) {
        if (null == body) {

            post(null, callback);
            return;
        }

        if (TextUtils.isEmpty(contentType))
            contentType = "application/octet-stream";

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutSec * 1000, retryCount, backoff);
        this.execute(Request.Priority.NORMAL, false, retryPolicy, body, callback);
    }

    /**
     * The method only serves to reject an invalid one; the ImageRequest is built from url and
     * headers alone.
     */
    public void loadBitmap(BitmapCallback callback) {
        if (TextUtils.isEmpty(url)) {
            if (null != callback) {
                callback.onReceive(new ChannelResult(65538, "url is null or empty"), null);
            }

            return;
        }

        int methodCode = methodCode(method);
        if (methodCode < 0) {
            if (null != callback) {
                String message = "wrong method :  " + method;
                Logger2.logError(TAG, message);
                callback.onReceive(new ChannelResult(65538, message), null);
            }

            return;
        }

        ImageRequest imageRequest = new ImageRequest(url, headers, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {

                HttpRequest.this.logElapsed();
                HttpRequest.this.logSuccess("bitmap");

                if (null != callback) {
                    ChannelResult result = new ChannelResult(0, "Success");
                    callback.onReceive(result, bitmap);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ChannelResult result = null;

                if (error != null) {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append(error.getClass().getSimpleName());
                    if (!TextUtils.isEmpty(error.getMessage())) {
                        errorMessage.append(" [Error Message] ").append(error.getMessage());
                    }

                    int statusCode = 0;
                    if (null != error.networkResponse) {
                        statusCode = error.networkResponse.statusCode;
                        if (null != error.networkResponse.data && error.networkResponse.data.length > 0) {
                            errorMessage.append(" [Response Data] ").append(new String(error.networkResponse.data));
                        }
                    }

                    HttpRequest.this.logError(errorMessage.toString());

                    if (null == callback) {
                        return;
                    }

                    if (error instanceof ServerError) {
                        // 400 , 404 , 50x 등 http응답은 받았으나 오류가 발생한 경우
                        result = new ChannelResult(65540, errorMessage.toString(), statusCode);

                    } else {
                        // TimeOut , NoConnection 등 서버 통신간 오류가 발생한 경우
                        result = new ChannelResult(65539, errorMessage.toString(), statusCode);
                    }

                } else {
                    HttpRequest.this.logError(null);
                    if (null == callback) {
                        return;
                    }

                    result = new ChannelResult(65539, "Unknown Error");
                }

                callback.onReceive(result, null);
            }
        });

        // Fixed at 2 retries and backoff 2, ignoring retryCount and backoff; caching is on here,
        // while the post variants pass false.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeoutSec * 1000, 2, 2f);
        imageRequest.setRetryPolicy(retryPolicy);

        imageRequest.setShouldCache(true);

        // With a null body, the log entry shows only the headers.
        this.logBody(null);

        this.markStart();
        RequestQueueManager.getInstance().add(imageRequest);
    }

    protected String getHost() {

        if (TextUtils.isEmpty(url))
            return null;

        int schemeIdx = url.indexOf("://");
        if (-1 == schemeIdx)
            return null;

        schemeIdx += 3;
        String hostUrl = url.substring(schemeIdx);

        int idx = hostUrl.indexOf("/");
        if (-1 == idx) {
            idx = hostUrl.indexOf("?");
            if (-1 == idx) {
                return hostUrl;
            }

            return hostUrl.substring(0, idx);
        }

        return hostUrl.substring(0, idx);
    }

    /**
     * url must be assigned before isLogUrl runs, since that check reads it; the headers argument
     * is only turned into cookies by addDefaultHeaders.
     */
    protected void init(String url, String method, String charset, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.charset = charset;
        timeoutSec = 5;
        retryCount = 1;
        backoff = 2f;
        if (!this.isLogUrl() /*Log Url일 경우 Default header를 추가하지 않는다.*/) {
            addDefaultHeaders(headers);
        }
    }

    /**
     * A plain substring match against the logUrl and secureLogUrl constants; a missing constant
     * never matches.
     */
    protected boolean isLogUrl() {
        if (TextUtils.isEmpty(url))
            return false;

        SessionManager sessionManager = SessionManager.getInstance();
        String logUrl = sessionManager.getConstant("logUrl");
        String secureLogUrl = sessionManager.getConstant("secureLogUrl");

        if (logUrl != null && url.contains(logUrl))
            return true;

        if (secureLogUrl != null && url.contains(secureLogUrl))
            return true;

        return false;
    }


    /**
     * bitmap is null on every failure, including a bad url or method.
     */
    public interface BitmapCallback {
        void onReceive(ChannelResult result, Bitmap bitmap);
    }

    /**
     * response is the body text on success (code 0) and null on every failure.
     */
    public interface ResponseCallback {
        void onReceive(ChannelResult result, String response);
    }
}
