/*
 * Checks that an IdentifiedEvent written with toJson and read back with fromJson equals the
 * original, hash code included, and that fromJson rejects JSON that lacks the id.
 */
package event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;


import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import properties.EventProperty;

@RunWith(RobolectricTestRunner.class)
public class IdentifiedEventTest {

    @Test
    public void jsonRoundTripGivesAnEqualEvent() throws Exception {
        IdentifiedEvent event = new IdentifiedEvent();
        event.setName("purchase");
        event.setId(UUID.randomUUID());
        // One property each of string, long, double and boolean, so the round trip covers all four
        // value types.
        event.setTypedProperties(Arrays.asList(new EventProperty("item", "sword"),
                new EventProperty("count", 3L), new EventProperty("price", 1.5), new EventProperty("gift", true)));
        // toJson writes its fields into an object that is already open, so the writer is opened
        // here and closed before parsing.
        JSONStringer writer = new JSONStringer().object();
        event.toJson(writer);
        JSONObject json = new JSONObject(writer.endObject().toString());

        IdentifiedEvent read = new IdentifiedEvent();
        read.fromJson(json);
        assertEquals(event, read);
        assertEquals(event.hashCode(), read.hashCode());
        // Changing only the name must break equality, so the name takes part in equals.
        read.setName("refund");
        assertNotEquals(event, read);

        // The id is required: without it, fromJson must throw JSONException.
        json.remove("id");
        assertThrows(JSONException.class, () -> new IdentifiedEvent().fromJson(json));
    }
}
