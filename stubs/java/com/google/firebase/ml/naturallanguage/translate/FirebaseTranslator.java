// Stand-in for the on-device translator (no model here): fails its tasks, except from a language into itself.
package com.google.firebase.ml.naturallanguage.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;

public class FirebaseTranslator {

    private final FirebaseTranslatorOptions options;

    public FirebaseTranslator(FirebaseTranslatorOptions options) {
        this.options = options;
    }

    private boolean sameLanguage() {
        return options.sourceLanguage == options.targetLanguage;
    }

    private static <T> Task<T> notAvailable() {
        return Tasks.forException(new UnsupportedOperationException("Translation is not available here"));
    }

    /** Downloads the model if needed: there is none, and none is needed into the same language. */
    public Task<Void> downloadModelIfNeeded(FirebaseModelDownloadConditions conditions) {
        // The conditions are ignored here, unlike the real translator, which downloads only when
        // they are met.
        return sameLanguage() ? Tasks.forResult(null) : notAvailable();
    }

    /** Translates a text: unchanged into the same language, else not available. */
    public Task<String> translate(String text) {
        return sameLanguage() ? Tasks.forResult(text) : notAvailable();
    }
}
