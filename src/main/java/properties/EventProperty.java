/*
 * Keeps a name and a boxed value. The value's runtime class is fixed by which public constructor
 * was used, and it decides the type tag that toJson writes next to the value. fromJson reads the
 * tag back and calls the matching constructor, so a long that was written out returns as a Long.
 * equals and hashCode compare the name and the boxed value, so a long 1 and a double 1.0 count as
 * different properties.
 */
package properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * One typed property of an event: a name with a string, long, double or boolean value. The type
 * is written beside the value so that a number or flag reads back as the same type.
 */
public class EventProperty {
    private final String name;
    private final Object value;

    private EventProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public EventProperty(String name, String value) {
        // The cast to Object selects the private constructor rather than this one.
        this(name, (Object) value);
    }

    public EventProperty(String name, long value) {
        this(name, (Object) value);
    }

    public EventProperty(String name, double value) {
        this(name, (Object) value);
    }

    public EventProperty(String name, boolean value) {
        this(name, (Object) value);
    }

    public String getType() {
        if (value instanceof Long) {
            return "long";
        }
        if (value instanceof Double) {
            return "double";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        // Anything that is not a Long, Double or Boolean is tagged string.
        return "string";
    }

    public void toJson(JSONStringer jsonStringer) throws JSONException {
        jsonStringer.key("type").value(getType());
        jsonStringer.key("name").value(name);
        jsonStringer.key("value").value(value);
    }

    public static EventProperty fromJson(JSONObject json) throws JSONException {
        String name = json.getString("name");
        // An unrecognised type tag falls to the default case, which reads the value with
        // getString.
        switch (json.getString("type")) {
            case "long":
                return new EventProperty(name, json.getLong("value"));
            case "double":
                return new EventProperty(name, json.getDouble("value"));
            case "boolean":
                return new EventProperty(name, json.getBoolean("value"));
            default:
                return new EventProperty(name, json.getString("value"));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EventProperty other = (EventProperty) o;
        return name.equals(other.name) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // For the name "a" and the value Long 1: 97 * 31 + 1 = 3008.
        return name.hashCode() * 31 + value.hashCode();
    }
}
