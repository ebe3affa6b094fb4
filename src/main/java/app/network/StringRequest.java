package app.network;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import r1.k_2;
import r1.m_2;
import r1.n_2;
import r1.p_2;

import s1.e_2;

public class StringRequest extends n_2<String> {

    private static final String TAG = StringRequest.class.getName();
    private p_2.b_2<String> listener;
    private byte[] body;
    private Map<String, String> headers;
    private n_2.c_2 priority;
    private String contentType;
    private String charset;

    public StringRequest(int method, String url, n_2.c_2 priority, Map<String, String> headers, p_2.b_2<String> listener, p_2.a_2 errorListener) {
        super(method, url, errorListener);
        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    protected p_2<String> E(k_2 response) {

        // A missing response or header map yields an error result. An empty body is a success with
        // "".
        if (response == null || response.c == null)
            return p_2.a(new m_2(response));

        if (response.b == null || response.b.length <= 0) {
            return p_2.c("", e_2.e(response));
        }

        String contentEncoding = response.c.get("Content-Encoding");
        // Only an exact lowercase "deflate" is inflated. Inflater(true) expects raw deflate data
        // without the zlib header.
        if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.equals("deflate")) {

            try {
                StringBuilder responseData = new StringBuilder();
                byte[] compressedData = response.b;
                Inflater decompresser = new Inflater(true);
                decompresser.setInput(compressedData);

                // Output is read 1024 bytes at a time until the inflater reports finished. Each
                // chunk is decoded with the platform charset.
                byte[] result = new byte[1024];

                while (!decompresser.finished()) {
                    int resultLength = decompresser.inflate(result);
                    responseData.append(new String(result, 0, resultLength));
                }

                return p_2.c(responseData.toString(), e_2.e(response));
            } catch (DataFormatException e) {
                e.printStackTrace();
                return p_2.a(new m_2(response));
            }
        }

        try {
            String parsed = new String(response.b, e_2.f(response.c, "UTF-8"));
            return p_2.c(parsed, e_2.e(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return p_2.a(new m_2(response));
        }
    }

    @Override
    protected void e(String response) {
        // With no listener, the parsed response is discarded.
        if (null != listener)
            listener.a(response);
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setContentType(String contentType, String charset) {
        this.contentType = contentType;
        this.charset = charset;
    }

    @Override
    public byte[] i() {
        return body;
    }

    @Override
    public String j() {
        // Sent as "type; charset=cs", for example "application/json; charset=utf-8", only when
        // both are non-empty. Otherwise the base value is used.
        if (!TextUtils.isEmpty(contentType) && !TextUtils.isEmpty(charset)) {
            return contentType + "; charset=" + charset;
        }

        return super.j();
    }

    @Override
    public Map<String, String> m() {
        return headers;
    }

    @Override
    public n_2.c_2 t() {
        // A null priority falls back to the base class value.
        return (priority == null) ? super.t() : priority;
    }
}
