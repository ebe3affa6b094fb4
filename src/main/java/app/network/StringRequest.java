/*
 * Volley request that returns the response body as a String and carries the caller's priority,
 * headers map, body bytes and content type. A body with Content-Encoding "deflate" is inflated
 * first; the text is decoded with the charset from the response headers, or UTF-8 when none is
 * given.
 */
package app.network;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class StringRequest extends Request<String> {

    private static final String TAG = StringRequest.class.getName();
    private Response.Listener<String> listener;
    private byte[] body;
    private Map<String, String> headers;
    private Request.Priority priority;
    private String contentType;
    private String charset;

    public StringRequest(int method, String url, Request.Priority priority, Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        // A missing response or header map is a ParseError.
        if (response == null || response.headers == null)
            return Response.error(new ParseError(response));

        // An empty body succeeds with "", keeping the cache headers.
        if (response.data == null || response.data.length <= 0) {
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response));
        }

        String contentEncoding = response.headers.get("Content-Encoding");
        // Only the exact lowercase value "deflate" is inflated; any other encoding is decoded as
        // plain bytes below.
        if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.equals("deflate")) {

            // true selects raw deflate data with no zlib header or checksum.
            Inflater inflater = new Inflater(true);
            try {
                ByteArrayOutputStream responseData = new ByteArrayOutputStream();
                byte[] compressedData = response.data;
                inflater.setInput(compressedData);

                // Output is read 1024 bytes at a time until the inflater reports finished. The
                // collected output is decoded with the response charset, UTF-8 by default.
                byte[] result = new byte[1024];

                while (!inflater.finished()) {
                    int resultLength = inflater.inflate(result);
                    // No output while more input or a dictionary is needed means the data cannot
                    // complete, so this returns an error instead of looping forever.
                    if (resultLength == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
                        return Response.error(new ParseError(response));
                    responseData.write(result, 0, resultLength);
                }

                return Response.success(responseData.toString(HttpHeaderParser.parseCharset(response.headers, "UTF-8")), HttpHeaderParser.parseCacheHeaders(response));
            } catch (DataFormatException e) {
                e.printStackTrace();
                return Response.error(new ParseError(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(response));
            } finally {
                // Frees the inflater's native memory on every path, early returns included.
                inflater.end();
            }
        }

        try {
            // E.g. "Content-Type: text/plain; charset=ISO-8859-1" decodes as Latin-1.
            String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new ParseError(response));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        if (null != listener)
            listener.onResponse(response);
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setContentType(String contentType, String charset) {
        this.contentType = contentType;
        this.charset = charset;
    }

    @Override
    public byte[] getBody() {
        // A null body means no body is sent.
        return body;
    }

    @Override
    public String getBodyContentType() {
        // Both parts are needed, e.g. "application/json" and "utf-8" give "application/json;
        // charset=utf-8"; otherwise Volley's default form content type applies.
        if (!TextUtils.isEmpty(contentType) && !TextUtils.isEmpty(charset)) {
            return contentType + "; charset=" + charset;
        }

        return super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Request.Priority getPriority() {
        // A null priority falls back to Volley's default.
        return (priority == null) ? super.getPriority() : priority;
    }
}
