// Stand-in for on-device language identification (no model here): every text is of the undetermined language "und".
package com.google.firebase.ml.naturallanguage.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseLanguageIdentification {

    /** Identifies the language of a text: with no model to tell, "und" (undetermined). */
    public Task<String> identifyLanguage(String text) {
        return Tasks.forResult("und");
    }
}
