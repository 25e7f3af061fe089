// Replacement for Cloud Firestore's settings: the files of the Firestore replacement are kept whatever is set.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    public static class Builder {

        /** The one setting that the app turns on; documents are kept on the device in any case. */
        public Builder f(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
