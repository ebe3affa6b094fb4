/*
 * Tests how FieldInfo picks accessors for a declared field of Bean. A get or is getter and a
 * setter are found by bean naming, and each is kept only if the AccessValidator accepts it; a
 * public field is readable even without them.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldInfoTest {

    /**
     * Each field covers one case: count has a getter and a setter, active only an is-getter,
     * hidden none, label is public and shared is public static.
     */
    static class Bean {
        public static int shared;
        public String label;
        private int count;
        private boolean active;
        private String hidden;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public boolean isActive() {
            return active;
        }
    }

    private static FieldInfo info(String name, AccessValidator validator) throws Exception {
        return new FieldInfo(Bean.class, Bean.class.getDeclaredField(name), validator);
    }

    @Test
    public void findsBeanAccessorsUnlessTheValidatorVetoesThem() throws Exception {
        AccessValidator all = (field, accessor) -> true;
        FieldInfo count = info("count", all);
        assertTrue(count.isReadable());
        assertFalse(count.hasNoSetter());
        assertEquals(int.class, count.getType());
        assertTrue(info("active", all).isReadable());
        // A private field with no accessors cannot be used, and neither can a static one, even
        // when it is public.
        assertFalse(info("hidden", all).isUsable());
        assertFalse(info("shared", all).isUsable());

        AccessValidator none = (field, accessor) -> false;
        assertFalse(info("count", none).isUsable());
        // The validator only vetoes accessors: the public field label stays readable even when
        // every accessor is refused.
        assertTrue(info("label", none).isReadable());
    }
}
