// Replacement for Cloud Firestore's document snapshot: a document's id and fields as read from its file.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, String path, Map<String, Object> data) {
        this.id = id;
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    Object get(String field) {
        // Dots in a field name give no nesting here, unlike Firestore, where they name a nested
        // field.
        return data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    /** Whole numbers are read back as Long. */
    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + path + ", data=" + data + '}';
    }
}
