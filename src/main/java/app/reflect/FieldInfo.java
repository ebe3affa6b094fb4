package app.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/* Reflection info on one field: its public access, getter and setter. */
public class FieldInfo {

    protected Field field;
    protected Method setter;
    protected Method getter;
    protected int order;

    protected String name;
    protected Class<?> type;
    protected Type genericType;

    /**
     * Static and transient fields keep only name, as do fields left with no public access, getter
     * or setter after validation. For those, type and genericType stay null.
     */
    public FieldInfo(Class<?> clazz, Field field, AccessValidator validator)
    // minimum: name
    {
        name = field.getName();
        int mods = field.getModifiers();
        if ((mods & (Modifier.STATIC | Modifier.TRANSIENT)) > 0) { // can't handle statics, transients
            return;
        }
        // Only a public field is kept for direct access. Other fields need a getter or setter to
        // be usable.
        if ((mods & Modifier.PUBLIC) > 0) {
            this.field = field;
        }
        {
            String getterName;
            String setterName;
            setterName = SdkManager.setterName(field.getName());
            try {
                // getDeclaredMethod sees only methods declared on clazz itself, not inherited
                // ones. The setter must take exactly the field's type.
                setter = clazz.getDeclaredMethod(setterName, new Class[]{field.getType()});
            } catch (Exception e) {
                // ignore
            }
            boolean isBoolean = field.getType().equals(boolean.class);
            String fieldName = field.getName();
            getterName = isBoolean ? SdkManager.booleanGetterName(fieldName) : SdkManager.getterName(fieldName);
            try {
                getter = clazz.getDeclaredMethod(getterName);
            } catch (Exception e) {
                // ignore
            }
            // a boolean field may still use the plain getter name
            if (getter == null && isBoolean) {
                try {
                    getter = clazz.getDeclaredMethod(SdkManager.getterName(field.getName()));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // discard neither set nor get methods
        if (this.field == null && getter == null && setter == null) {
            return;
        }

        // The validator can veto a getter or setter, but never the public field itself.
        if (getter != null && !validator.accepts(field, getter))
            getter = null;
        if (setter != null && !validator.accepts(field, setter))
            setter = null;

        if (getter == null && setter == null && this.field == null)
            return;

        this.type = field.getType();
        this.genericType = field.getGenericType();
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isEnumType() {
        return type.isEnum();
    }

    /**
     * @return true, if has no setter for this field
     */
    public boolean hasNoSetter() {
        return setter == null;
    }


    /**
     * @return true if you can read this field
     */
    public boolean isReadable() {
        return field != null || getter != null;
    }

    /**
     * @return if you can read or write this field
     */
    public boolean isUsable() {
        return field != null || getter != null || setter != null;
    }


    /**
     * @return true if you can read this field
     */
    public boolean hasReadAccess() {
        return field != null || getter != null;
    }
}
