/*
 * Abstract event layer that adds a single name string to the base log record. It threads that name
 * through JSON parsing, JSON output, equality and hashing, each time after the base class has
 * handled its own part.
 */
package event;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import model.BaseLog;

public abstract class NamedEvent extends BaseLog {
    private String name;


    @Override
    public void fromJson(JSONObject json) throws JSONException {

        super.fromJson(json);
        // getString throws JSONException when "name" is absent, after the base fields have already
        // been set.
        setName(json.getString("name"));
    }


    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        NamedEvent namedEvent = (NamedEvent) o;

        return this.name != null ? this.name.equals(namedEvent.name) : namedEvent.name == null;
    }


    @Override
    public void toJson(JSONStringer jsonStringer) throws JSONException {

        super.toJson(jsonStringer);
        jsonStringer.key("name").value(getName());
    }


    @Override
    public int hashCode() {

        int result = super.hashCode();
        result = result * 31 + (this.name != null ? this.name.hashCode() : 0);
        return result;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
