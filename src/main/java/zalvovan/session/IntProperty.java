/*
 * Stores a key and an int as a Property, with hasValue set to 1 and valueType set to 1 so readers
 * use intValue.
 */
package zalvovan.session;

public class IntProperty extends Property {
    public IntProperty(String key, int value) {
        this.key = key;
        this.intValue = value;

        this.hasValue = 1;
        this.valueType = 1;
    }

    @Override
    public String toString() {
        return "IntProperty{" +
                "key='" + key + '\'' +
                ", value=" + intValue +
                '}';
    }
}
