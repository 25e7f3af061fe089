// Replacement for Cloud Firestore's query: equality filters and ascending order over a collection's documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Query {

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> equalities;
    private final List<String> orders;

    Query(FirebaseFirestore firestore, String path, List<Object[]> equalities, List<String> orders) {
        this.firestore = firestore;
        this.path = path;
        this.equalities = equalities;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = new Query(firestore, path, new ArrayList<>(equalities), orders);
        query.equalities.add(new Object[]{field, value});
        return query;
    }

    /** Ascending; documents without the field are left out, as in Firestore. */
    public Query orderBy(String field) {
        Query query = new Query(firestore, path, equalities, new ArrayList<>(orders));
        query.orders.add(field);
        return query;
    }

    public Task<QuerySnapshot> get() {
        return firestore.run(() -> {
            List<DocumentSnapshot> documents = firestore.list(path);
            for (Object[] equality : equalities) {
                // A missing field reads as null here, so whereEqualTo(field, null) also keeps
                // documents without that field, which Firestore leaves out.
                documents.removeIf(document -> !sameValue(document.get((String) equality[0]), equality[1]));
            }
            Comparator<DocumentSnapshot> order = (a, b) -> 0;
            for (String field : orders) {
                documents.removeIf(document -> document.get(field) == null);
                order = order.thenComparing((a, b) -> compare(a.get(field), b.get(field)));
            }
            documents.sort(order);
            return new QuerySnapshot(documents);
        });
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Numbers by value, so 5 and 5L are equal; other values by their natural order. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        // Values of unlike non-numeric types, say a String and a Boolean, throw ClassCastException
        // and fail the task; Firestore orders them by type instead.
        return ((Comparable<Object>) a).compareTo(b);
    }
}
