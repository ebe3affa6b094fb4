package app.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Decides whether FieldInfo may use a getter or setter that it found for a field.
 */
public interface AccessValidator {
    boolean accepts(Field field, Method accessor);
}
