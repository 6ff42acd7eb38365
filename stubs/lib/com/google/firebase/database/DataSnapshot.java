// Stand-in for Firebase Realtime Database's DataSnapshot (firebase-database is not served here):
// an immutable copy of one child. Objects are stored as maps of their fields; getValue(Class)
// builds a new instance through the class's no-argument constructor and fills the fields whose
// names are stored (others are left at their defaults, extra stored ones ignored).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** Null when nothing is stored here. */
    public <T> T getValue(Class<T> valueType) {
        // Numbers keep their written class here, while Firebase converts between numeric types.
        return valueType.cast(toType(value, valueType));
    }

    private static Object toType(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type.isInstance(value) || !(value instanceof Map)) {
            return value;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || field.isSynthetic() || !map.containsKey(field.getName())) {
                        continue;
                    }
                    Object fieldValue = toType(map.get(field.getName()), field.getType());
                    // A stored number or boolean becomes text here, unlike Firebase, which throws.
                    if (field.getType() == String.class && fieldValue != null && !(fieldValue instanceof String)) {
                        fieldValue = String.valueOf(fieldValue);
                    }
                    field.setAccessible(true);
                    field.set(instance, fieldValue);
                }
            }
            return instance;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Failed to convert value to " + type.getName(), e);
        }
    }
}
