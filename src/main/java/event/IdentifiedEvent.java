/*
 * Adds a UUID and a list of typed properties on top of the named-event fields, with JSON reading
 * and writing that mirror each other. fromJson and toJson each call the parent first and then
 * handle "id" and "typedProperties", so the JSON layout is the parent's keys followed by these
 * two. equals and hashCode chain the same way, level by level, so two events match only when every
 * level agrees.
 */
package event;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import serialization.JsonHelper;
import properties.EventProperty;
import properties.EventPropertyParser;

public class IdentifiedEvent extends NamedEvent {
    /**
     * Set from the "id" string in fromJson; UUID.fromString throws IllegalArgumentException when
     * that text is not a UUID.
     */
    private UUID id;
    private List<EventProperty> typedProperties;

    @Override
    public void fromJson(JSONObject json) throws JSONException {
        super.fromJson(json);
        setId(UUID.fromString(json.getString("id")));
        setTypedProperties(EventPropertyParser.parse(json));
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals an
        // IdentifiedEvent even when every field is identical.
        if (o == null || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        IdentifiedEvent identifiedEvent = (IdentifiedEvent) o;

        if (this.id != null ? !this.id.equals(identifiedEvent.id) : identifiedEvent.id != null) {
            return false;
        }
        return this.typedProperties != null ? this.typedProperties.equals(identifiedEvent.typedProperties) : identifiedEvent.typedProperties == null;

    }

    @Override
    public String getType() {
        return "event";
    }

    @Override
    public void toJson(JSONStringer jsonStringer) throws JSONException {

        super.toJson(jsonStringer);
        jsonStringer.key("id").value(getId());
        JsonHelper.writeArray(jsonStringer, "typedProperties", getTypedProperties());
    }

    @Override
    public int hashCode() {

        int result = super.hashCode();
        // Same 31-multiplier chain in the same field order as equals; a null field contributes 0,
        // matching equals treating two nulls as equal.
        result = result * 31 + (this.id != null ? this.id.hashCode() : 0);
        result = result * 31 + (this.typedProperties != null ? this.typedProperties.hashCode() : 0);
        return result;

    }

    public UUID getId() {
        return this.id;
    }

    public List<EventProperty> getTypedProperties() {
        return this.typedProperties;
    }

    public void setId(UUID id) {
        this.id = id;
    }


    public void setTypedProperties(List<EventProperty> typedProperties) {
        this.typedProperties = typedProperties;
    }
}
