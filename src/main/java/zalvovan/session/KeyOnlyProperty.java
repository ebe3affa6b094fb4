/*
 * A Property with only a key: hasValue stays 0, so its value fields keep their defaults and should
 * be ignored.
 */
package zalvovan.session;

public class KeyOnlyProperty extends Property {
    public KeyOnlyProperty(String key) {
        this.key = key;
        this.hasValue = 0;
    }

    @Override
    public String toString() {
        return "KeyOnlyProperty{" +
                "key='" + key + '\'' +
                '}';
    }
}
