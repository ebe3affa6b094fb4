package model;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * A log that writes itself into a JSON object under its type name. Subclasses add their fields
 * through super in fromJson, toJson, equals and hashCode.
 */
public abstract class BaseLog {

    public abstract String getType();

    public void fromJson(JSONObject json) throws JSONException {
        // The type is fixed by the class, so there is nothing to read back here.
    }

    public void toJson(JSONStringer jsonStringer) throws JSONException {
        jsonStringer.key("type").value(getType());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
        return getType().hashCode();
    }
}
