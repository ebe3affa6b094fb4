/*
 * Stores a key and a boolean as a Property, with hasValue set to 1 and valueType set to 3 so
 * readers use booleanValue.
 */
package zalvovan.session;

public class BooleanProperty extends Property {
    public BooleanProperty(String key, boolean value) {
        this.key = key;
        this.booleanValue = value;

        this.hasValue = 1;
        this.valueType = 3;
    }

    @Override
    public String toString() {
        return "BooleanProperty{" +
                "key='" + key + '\'' +
                ", value=" + booleanValue +
                '}';
    }
}
