// Replacement for Cloud Firestore's collection reference: new documents with generated ids.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

public class CollectionReference extends Query {

    private static final String ID_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, new ArrayList<>(), new ArrayList<>());
    }

    /** A new document with a random id of 20 characters. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        return document(id.toString());
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(firestore, path + "/" + documentId);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference document = document();
        // Where Firestore sends the write to its backend, this stub writes the map as a JSON file
        // under the app's files folder before the task completes.
        return firestore.run(() -> {
            firestore.write(document.path, data);
            return document;
        });
    }
}
