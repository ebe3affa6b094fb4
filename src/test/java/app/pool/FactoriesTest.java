/*
 * Checks the pool factories. getInstance returns one shared factory, create builds a new object on
 * every call, and newList returns a list with nothing in it.
 */
package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FactoriesTest {

    @Test
    public void eachFactoryBuildsAFreshModelOfItsType() {
        assertSame(ProfileFactory.getInstance(), ProfileFactory.getInstance());
        assertNotSame(ProfileFactory.getInstance().create(), ProfileFactory.getInstance().create());
        assertNotSame(RecordFactory.getInstance().create(), RecordFactory.getInstance().create());
        assertNotSame(SlotFactory.getInstance().create(), SlotFactory.getInstance().create());
        assertNotSame(BufferFactory.getInstance().create(), BufferFactory.getInstance().create());
        assertNotSame(EntryListFactory.getInstance().create(), EntryListFactory.getInstance().create());
        assertNotSame(ListFactory.getInstance().create(), ListFactory.getInstance().create());
        // The number passed to newList does not fill the list: the lists from newList(8) and
        // newList(4) both start empty.
        assertTrue(ListFactory.getInstance().newList(8).isEmpty());
        assertEquals(0, BufferFactory.getInstance().newList(4).size());
    }
}
