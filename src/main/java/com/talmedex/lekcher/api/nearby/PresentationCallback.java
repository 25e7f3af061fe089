package com.talmedex.lekcher.api.nearby;

/**
 * Receives the outcome of a presentation load: the result or the error.
 */
public interface PresentationCallback {
    void onLoaded(Presentation presentation);

    void onError(PresentationException error);
}
