// Stand-in for Cloud Firestore's field value sentinel (see FirebaseFirestore): only increment.
package com.google.firebase.firestore;

public class FieldValue {

    final long increment;

    private FieldValue(long increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }
}
