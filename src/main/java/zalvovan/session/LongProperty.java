/*
 * Stores a key and a long as a Property, with hasValue set to 1 and valueType set to 2 so readers
 * use longValue.
 */
package zalvovan.session;

public class LongProperty extends Property {
    public LongProperty(String key, long value) {
        this.key = key;
        this.longValue = value;

        this.hasValue = 1;
        this.valueType = 2;
    }

    @Override
    public String toString() {
        return "LongProperty{" +
                "key='" + key + '\'' +
                ", value=" + longValue +
                '}';
    }
}
