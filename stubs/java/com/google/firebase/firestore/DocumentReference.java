// Replacement for Cloud Firestore's document reference: writes the document's file.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, Object> data) {
        return firestore.run(() -> {
            // Writes the document's JSON file before the task completes, where Firestore sends the
            // write to its backend.
            firestore.write(path, data);
            return null;
        });
    }
}
