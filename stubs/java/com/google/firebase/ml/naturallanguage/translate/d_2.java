// Stand-in for the translator's options (no registry serves them): the source and target language numbers.
package com.google.firebase.ml.naturallanguage.translate;

public class d_2 {

    final int sourceLanguage;
    final int targetLanguage;

    private d_2(int sourceLanguage, int targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public static class a_2 {

        private int sourceLanguage;
        private int targetLanguage;

        public a_2 b(int sourceLanguage) {
            this.sourceLanguage = sourceLanguage;
            return this;
        }

        public a_2 c(int targetLanguage) {
            this.targetLanguage = targetLanguage;
            return this;
        }

        public d_2 a() {
            return new d_2(sourceLanguage, targetLanguage);
        }
    }
}
