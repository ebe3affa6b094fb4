package properties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the typed properties of an event from the event's whole JSON object.
 */
public final class EventPropertyParser {

    private EventPropertyParser() {
    }

    /**
     * Returns null when the object has no "typedProperties" array, as when the event had none.
     */
    public static List<EventProperty> parse(JSONObject json) throws JSONException {
        JSONArray array = json.optJSONArray("typedProperties");
        if (array == null) {
            return null;
        }
        List<EventProperty> properties = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            properties.add(EventProperty.fromJson(array.getJSONObject(i)));
        }
        return properties;
    }
}
