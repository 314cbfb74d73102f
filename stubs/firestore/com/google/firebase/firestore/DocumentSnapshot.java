// Stand-in for Cloud Firestore's document snapshot (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.lang.reflect.Method;
import java.util.Map;

public class DocumentSnapshot {

    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** A new bean with each stored field handed to its setter; null when there is no document. */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        try {
            T bean = valueType.getConstructor().newInstance();
            for (Method method : valueType.getMethods()) {
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1) {
                    Object value = data.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                    Class<?> type = method.getParameterTypes()[0];
                    // A value whose type does not fit the setter is skipped here, and numbers are
                    // narrowed to int unchecked, while Firestore's own mapper throws in both
                    // cases.
                    if (value instanceof Number && type == int.class) {
                        method.invoke(bean, ((Number) value).intValue());
                    } else if (type.isInstance(value)) {
                        method.invoke(bean, value);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize " + path, e);
        }
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + path + ", data=" + data + "}";
    }
}
