// Stand-in for the translator's options (no registry serves them): the source and target language numbers.
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslatorOptions {

    final int sourceLanguage;
    final int targetLanguage;

    private FirebaseTranslatorOptions(int sourceLanguage, int targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public static class Builder {

        private int sourceLanguage;
        private int targetLanguage;

        public Builder setSourceLanguage(int sourceLanguage) {
            this.sourceLanguage = sourceLanguage;
            return this;
        }

        public Builder setTargetLanguage(int targetLanguage) {
            this.targetLanguage = targetLanguage;
            return this;
        }

        public FirebaseTranslatorOptions build() {
            return new FirebaseTranslatorOptions(sourceLanguage, targetLanguage);
        }
    }
}
