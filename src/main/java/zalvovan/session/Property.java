/*
 * Holds a key and one typed value: valueType selects the field that holds it, and hasValue shows
 * whether any value is set.
 */
package zalvovan.session;

public class Property {
    public String key = "";
    public String stringValue = "";
    public int intValue = 0;
    public long longValue = 0;
    public boolean booleanValue = false;

    public int hasValue = 0;
    // 0 string, 1 int, 2 long, 3 boolean
    public int valueType = 0;
}
