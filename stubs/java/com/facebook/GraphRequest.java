// Stand-in for the Facebook SDK's com.facebook.GraphRequest (facebook-android-sdk is not served
// here): one Graph API call over HTTP. The Graph API is found through the system property
// facebook.graph.url (see internal.FacebookSettings); the access token goes along as access_token.
package com.facebook;

import android.os.Bundle;

import com.facebook.internal.FacebookSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    Callback getCallback() {
        return callback;
    }

    /** Runs the call on this thread, with no timeout. */
    public GraphResponse executeAndWait() {
        return execute(0);
    }

    GraphResponse execute(int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            String query = query();
            String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
            String url = FacebookSettings.graphUrl() + "/" + path;
            boolean bodyParams = httpMethod == HttpMethod.POST;
            if (!bodyParams && !query.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(httpMethod.name());
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (bodyParams) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            if (status >= 400) {
                // An error status keeps the raw body as text with no JSON, whereas the Facebook
                // SDK parses a Graph error into a FacebookRequestError.
                return new GraphResponse(this, status, null, body);
            }
            return new GraphResponse(this, status, new JSONObject(body), null);
        } catch (IOException | JSONException e) {
            return new GraphResponse(this, -1, null, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String query() throws IOException {
        StringBuilder query = new StringBuilder();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value != null) append(query, key, String.valueOf(value));
        }
        if (accessToken != null) append(query, "access_token", accessToken.getToken());
        append(query, "format", "json");
        return query.toString();
    }

    private static void append(StringBuilder query, String key, String value) throws IOException {
        if (query.length() > 0) query.append('&');
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    @Override
    public String toString() {
        return "{Request: " + httpMethod + " " + graphPath + "}";
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
