package app.network;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.Charsets;

/* Parses the body as UTF-8 JSON; a body that is not valid JSON gives an empty object. */
final class JsonBodyConverter extends Lambda<JSONObject> implements Function1<byte[], JSONObject> {
    public static final JsonBodyConverter INSTANCE = new JsonBodyConverter();

    JsonBodyConverter() {
        super(1);
    }

    @Override
    public final JSONObject invoke(byte[] it) {
        JSONObject json;
        try {
            // An empty body, as passed on failures, throws here and so yields an empty object.
            json = new JSONObject(new String(it, Charsets.UTF_8));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return json;
    }
}
