/*
 * Signs Twitter OAuth 1.0a requests with HMAC-SHA1 and sends them for the request-token and
 * access-token steps. requestToken and accessToken pass a URL and extra parameters to
 * buildAuthHeader. It merges them with the oauth_* fields in a sorted map, builds the signature
 * base with buildParamString and percentEncode, signs it with a key made from both secrets, and
 * renders the Authorization header. sendRequest posts that header and hands the reply to the
 * caller's callback. The credential fields are set once in the constructor and read on every
 * signing.
 */
package com.zalvovan.twitter;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.auth.SdkConfiguration;
import app.network.HttpRequest;

import zalvovan.session.ChannelResult;
import zalvovan.session.Logger2;

public class TwitterNetwork {
    private static final String tag = TwitterNetwork.class.getSimpleName();
    /**
     * Credentials default to empty strings until the constructor sets them; an empty token is left
     * out of the signed parameters.
     */
    private String consumerKey = "";
    private String consumerSecret = "";
    private String token = "";
    private String tokenSecret = "";

    TwitterNetwork(String consumerKey, String consumerSecret,
                   String token, String tokenSecret) {
        Logger2.logDebug(tag, "info : "
                + consumerKey
                + "," + token);
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /**
     * Writes one pair as key="value" followed by a comma, with both parts percent-encoded. Only a
     * null value is skipped; an empty string still writes the pair.
     */
    private void appendParam(StringBuilder builder, String key, String value) {
        if (value != null) {
            builder.append(' ')
                    .append(percentEncode(key))
                    .append("=\"")
                    .append(percentEncode(value))
                    .append("\",");
        }
    }

    /**
     * Returns the Base64 HMAC-SHA1 of the UTF-8 signature base, without line breaks. If the key or
     * algorithm is rejected, the error is logged and an empty string is returned, and that string
     * then goes into the header as the signature.
     */
    private String sign(String signatureBase) {
        try {
            String signingKey = buildSigningKey();

            byte[] baseBytes = signatureBase.getBytes(StandardCharsets.UTF_8);
            byte[] keyBytes = signingKey.getBytes(StandardCharsets.UTF_8);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "HMAC-SHA1");

            Mac mac = Mac.getInstance("HMAC-SHA1");
            mac.init(key);

            byte[] rawHmac = mac.doFinal(baseBytes);
            return new String(Base64.encode(rawHmac, Base64.NO_WRAP), StandardCharsets.UTF_8);

        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            Logger2.logError(tag, "Failed to calculate signature : " + e);
        }
        return "";
    }

    private String callbackUrl() {
        return "nm" + SdkConfiguration.getInstance()
                .getGameCode() + "://nmwebview/twittercallback";
    }

    /**
     * Encodes each key and value twice and joins them with the already-encoded "%3D" and "%26".
     * This equals encoding the whole "k=v&k=v" string once more, as the signature base needs. The
     * TreeMap keeps the keys sorted. Example: {a: "x y"} gives a%3Dx%2520y.
     */
    private String buildParamString(TreeMap<String, String> parameters) {
        Iterator<Map.Entry<String, String>> iter;
        StringBuilder paramString = new StringBuilder();
        int count = 0;
        int size = parameters.size();
        for (iter = parameters.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, String> entry = iter.next();
            count++;
            paramString.append(percentEncode(percentEncode(entry.getKey())));
            paramString.append("%3D");
            paramString.append(percentEncode(percentEncode(entry.getValue())));
            if (count < size) {
                paramString.append("%26");
            }
        }
        return paramString.toString();
    }

    /**
     * Signed parameters are the decoded query pairs of baseUrl, then extraParams, then the
     * callback and oauth_* fields. Each later put replaces an equal key.
     */
    private String buildAuthHeader(String baseUrl, String method, String callbackUrl, Map<String, String> extraParams) {
        URI uri = URI.create(baseUrl);
        String path = uri.getPath();
        TreeMap<String, String> parameters = parseQuery(uri.getRawQuery(), true);
        if (extraParams != null) {
            parameters.putAll(extraParams);
        }
        if (callbackUrl != null) {
            parameters.put("oauth_callback", callbackUrl);
        }

        parameters.put("oauth_consumer_key", consumerKey);

        // The nonce joins the nanosecond clock with a random long, so two headers built in the
        // same second still differ.
        SecureRandom rand = new SecureRandom();
        String nonce = String.valueOf(System.nanoTime()) + String.valueOf(Math.abs(rand.nextLong()));
        parameters.put("oauth_nonce", nonce);
        parameters.put("oauth_signature_method", "HMAC-SHA1");
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        parameters.put("oauth_timestamp", timestamp);
        if (!TextUtils.isEmpty(token)) {
            parameters.put("oauth_token", token);
        }
        parameters.put("oauth_version", "1.0");

        Logger2.logDebug(tag, "parameters : " + parameters.toString());

        // The URL part of the base uses only the scheme, host and path. The query enters through
        // parameters, and any port in baseUrl is left out.
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String signaturePath = scheme + "://" + host + path;
        String signatureBase = method.toUpperCase(Locale.ENGLISH) + "&"
                + percentEncode(signaturePath) + "&" + buildParamString(parameters);
        Logger2.logDebug(tag, "signatureBase : " + signatureBase);
        String signature = sign(signatureBase);
        Logger2.logDebug(tag, "signature : " + signature);

        StringBuilder authBuilder = new StringBuilder();
        authBuilder.append("OAuth");

        appendParam(authBuilder, "oauth_callback", callbackUrl);
        appendParam(authBuilder, "oauth_consumer_key", consumerKey);
        appendParam(authBuilder, "oauth_nonce", nonce);
        appendParam(authBuilder, "oauth_signature", signature);
        appendParam(authBuilder, "oauth_signature_method", "HMAC-SHA1");
        appendParam(authBuilder, "oauth_timestamp", timestamp);
        appendParam(authBuilder, "oauth_token", token);
        appendParam(authBuilder, "oauth_version", "1.0");
        Logger2.logDebug(tag, authBuilder.toString());
        // Drops the comma after the last pair. The nonce is never null, so at least one pair and
        // its comma are present.
        return authBuilder.substring(0, authBuilder.length() - 1);
    }

    /**
     * Splits on '&' and '=' into a sorted map, decoding both parts when asked. A piece with no '='
     * or with more than one '=' keeps only its key, with an empty value. An empty piece is
     * skipped, a repeated key keeps its last value, and a null query gives an empty map.
     */
    private TreeMap<String, String> parseQuery(String queryString, boolean decode) {
        TreeMap<String, String> outParams = new TreeMap<String, String>();
        if (queryString != null) {
            String[] url_params = queryString.split("&");
            for (String url_param : url_params) {
                String[] p = url_param.split("=");
                if (p.length == 2) {
                    String key = decode ? urlDecode(p[0]) : p[0];
                    String value = decode ? urlDecode(p[1]) : p[1];
                    outParams.put(key, value);
                } else {
                    if (!TextUtils.isEmpty(p[0])) {
                        String key = decode ? urlDecode(p[0]) : p[0];
                        outParams.put(key, "");
                    }
                }
            }
        }
        return outParams;
    }

    /**
     * Example: consumer secret "ab" with no token secret gives "ab&".
     */
    private String buildSigningKey() {
        String cs = percentEncode(consumerSecret);
        String ts = percentEncode(tokenSecret);
        return cs + "&" + ts;
    }

    /**
     * Posts the given body parameters, which are null for requestToken. The callback may be null,
     * and the result is true whatever the outcome.
     */
    private boolean sendRequest(String url, final String method, String header, Map<String, String> parameters, final TwitterNetworkCallback callback) {
        HttpRequest request = new HttpRequest(url, method);
        request.addHeader("Authorization", header);
        Logger2.logDebug(tag, "header : " + header);
        request.post(parameters, new HttpRequest.ResponseCallback() {
            @Override
            public void onReceive(ChannelResult result, String response) {
                if (callback != null)
                    callback.onReceived(result, response);
            }
        });
        return true;
    }

    /**
     * Turns URLEncoder's form encoding into the percent-encoding OAuth signing uses: '*' becomes
     * %2A, '+' becomes %20 and %7E goes back to '~'. Example: "a b*~" becomes "a+b*%7E" and then
     * "a%20b%2A~". Null gives an empty string.
     */
    public static String percentEncode(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String encoded = urlEncode(s);
        int focus = 0;
        int length = encoded.length();
        while (focus < length) {
            char c = encoded.charAt(focus);
            if (c == '*') {
                sb.append("%2A");
            } else if (c == '+') {
                sb.append("%20");
            } else if (c == '%' && (focus + 2) < length
                    && encoded.charAt(focus + 1) == '7' && encoded.charAt(focus + 2) == 'E') {
                sb.append('~');
                focus += 2;
            } else {
                sb.append(c);
            }
            focus++;
        }
        return sb.toString();
    }

    /**
     * UTF-8 is always supported, so the checked exception is only rethrown unchecked.
     */
    public static String urlDecode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The signed parameters carry the app's callback URL, and no body is sent. Returns true before
     * any reply arrives.
     */
    public boolean requestToken(TwitterNetworkCallback callback) {
        String url = "https://api.twitter.com";
        String subUrl = "/oauth/request_token";
        url += subUrl;
        TreeMap<String, String> parameters = new TreeMap<String, String>();
        String header = buildAuthHeader(url, "POST", callbackUrl(), parameters);
        sendRequest(url, "POST", header, null, callback);
        return true;
    }

    /**
     * oauth_verifier is signed with the oauth_* fields and also sent as the POST body. The header
     * carries no callback URL.
     */
    public boolean accessToken(String verifier, TwitterNetworkCallback callback) {
        String url = "https://api.twitter.com";
        String subUrl = "/oauth/access_token";
        url += subUrl;
        TreeMap<String, String> parameters = new TreeMap<String, String>();
        parameters.put("oauth_verifier", verifier);
        String header = buildAuthHeader(url, "POST", null, parameters);
        sendRequest(url, "POST", header, parameters, callback);
        return true;
    }

    public interface TwitterNetworkCallback {
        void onReceived(ChannelResult result, String response);
    }
}
