// Replacement for the Firebase app registry (no Firebase project here): keeps the app's Context for the Firestore replacement.
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext();
        // Each call replaces the app here, unlike Firebase, which returns the default app once one
        // exists.
        instance = new FirebaseApp(application != null ? application : context);
        return instance;
    }

    /**
     * The app that initializeApp set up; without one, or when that one belongs to an application
     * that no longer runs (as after a new Robolectric test), the running application's.
     */
    public static synchronized FirebaseApp getInstance() {
        Application running = ActivityThread.currentApplication();
        if (instance == null || (running != null && instance.applicationContext != running)) {
            if (running == null) {
                throw new IllegalStateException("FirebaseApp is not initialized");
            }
            instance = new FirebaseApp(running);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
