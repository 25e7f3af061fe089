// Stand-in for the model download conditions (no registry serves them): nothing is downloaded here.
package com.google.firebase.ml.common.modeldownload;

public class FirebaseModelDownloadConditions {

    private FirebaseModelDownloadConditions() {
    }

    public static class Builder {

        /** Downloads only over Wi-Fi; with no download here it changes nothing. */
        public Builder requireWifi() {
            return this;
        }

        public FirebaseModelDownloadConditions build() {
            return new FirebaseModelDownloadConditions();
        }
    }
}
