// Stand-in for Cloud Firestore's document reference (see FirebaseFirestore): reads and writes the
// in-memory document, each call answering with a completed task.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore) {
            Map<String, Object> data = firestore.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(path, data == null ? null : new HashMap<>(data)));
        }
    }

    /** Replaces the document with the bean's properties, read through its getters. */
    public Task<Void> set(Object bean) {
        Map<String, Object> data = new HashMap<>();
        try {
            // Only public get-prefixed methods without parameters become fields here, while
            // Firestore's own mapper also reads public fields and is-prefixed boolean getters.
            for (Method method : bean.getClass().getMethods()) {
                String name = method.getName();
                if (name.startsWith("get") && name.length() > 3 && method.getParameterCount() == 0
                        && method.getDeclaringClass() != Object.class) {
                    data.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), method.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
        synchronized (firestore) {
            firestore.documents.put(path, data);
        }
        return Tasks.forResult(null);
    }

    /** Fails, and changes nothing, when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        synchronized (firestore) {
            Map<String, Object> data = firestore.documents.get(path);
            if (data == null) {
                return Tasks.forException(new IllegalStateException("No document to update: " + path));
            }
            // Every FieldValue is applied as an increment here, while the real update also has
            // other kinds, such as delete and server timestamp.
            if (value instanceof FieldValue) {
                Object old = data.get(field);
                value = (old instanceof Number ? ((Number) old).longValue() : 0L) + ((FieldValue) value).increment;
            }
            data.put(field, value);
        }
        return Tasks.forResult(null);
    }
}
