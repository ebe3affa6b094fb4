/*
 * Stores a key and a String as a Property. valueType 0 equals the default, so hasValue of 1 is
 * what separates it from KeyOnlyProperty.
 */
package zalvovan.session;

public class StringProperty extends Property {
    public StringProperty(String key, String value) {
        this.key = key;
        this.stringValue = value;

        this.hasValue = 1;
        this.valueType = 0;
    }

    @Override
    public String toString() {
        return "StringProperty{" +
                "key='" + key + '\'' +
                ", value='" + stringValue + '\'' +
                '}';
    }
}
