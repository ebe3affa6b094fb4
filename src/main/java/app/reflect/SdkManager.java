package app.reflect;

/**
 * Bean accessor names for a field name: setName, getName and, for a boolean field, isName.
 */
public final class SdkManager {

    private SdkManager() {
    }

    public static String setterName(String fieldName) {
        return "set" + capitalize(fieldName);
    }

    public static String getterName(String fieldName) {
        return "get" + capitalize(fieldName);
    }

    public static String booleanGetterName(String fieldName) {
        return "is" + capitalize(fieldName);
    }

    private static String capitalize(String fieldName) {
        return Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }
}
