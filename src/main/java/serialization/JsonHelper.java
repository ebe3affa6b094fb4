package serialization;

import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

import properties.EventProperty;

/**
 * Writes lists of properties into a JSON object being built.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * Writes key and the items as an array of objects; a null list writes nothing.
     */
    public static void writeArray(JSONStringer jsonStringer, String key, List<EventProperty> items) throws JSONException {
        if (items == null) {
            return;
        }
        jsonStringer.key(key).array();
        for (EventProperty item : items) {
            jsonStringer.object();
            item.toJson(jsonStringer);
            jsonStringer.endObject();
        }
        jsonStringer.endArray();
    }
}
