// Replacement for Cloud Firestore's client (no server here): documents as JSON files under the app's files/firestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A document at collection/doc/collection/doc is the file firestore/collection/doc/collection/doc.json
 * under the files folder of FirebaseApp's Context; its sub-collections are folders beside it. Each
 * read or write runs at once, in order with the others, and its task calls its listeners on the
 * main looper.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    /** Documents are kept on the device whatever the settings say. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    <T> Task<T> run(Callable<T> work) {
        // The callable runs on the calling thread, so the task is already done on return;
        // Firestore's tasks finish later.
        return Tasks.call(command -> {
            synchronized (this) {
                command.run();
            }
        }, work);
    }

    private File file(String path) {
        File root = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firestore");
        return new File(root, path);
    }

    void write(String documentPath, Map<String, Object> data) throws IOException {
        File target = file(documentPath + ".json");
        target.getParentFile().mkdirs();
        // A whole-valued double such as 2.0 is written as 2 and read back as Long 2, where
        // Firestore keeps a Double.
        Files.write(target.toPath(), new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The documents of a collection, ordered by id. */
    List<DocumentSnapshot> list(String collectionPath) throws IOException, JSONException {
        List<DocumentSnapshot> documents = new ArrayList<>();
        File[] files = file(collectionPath).listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return documents;
        }
        Arrays.sort(files);
        for (File each : files) {
            String json = new String(Files.readAllBytes(each.toPath()), StandardCharsets.UTF_8);
            String id = each.getName().substring(0, each.getName().length() - ".json".length());
            documents.add(new DocumentSnapshot(id, collectionPath + "/" + id, fromJson(new JSONObject(json))));
        }
        return documents;
    }

    /** Whole numbers come back as Long, as Firestore gives them. */
    @SuppressWarnings("unchecked")
    private static <T> T fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return (T) map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return (T) list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer) {
            return (T) Long.valueOf((Integer) value);
        }
        return (T) value;
    }
}
