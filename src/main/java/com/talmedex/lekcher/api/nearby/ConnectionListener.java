package com.talmedex.lekcher.api.nearby;

/**
 * Follows an attendee's connection to a presenter: the exchange, the download and its outcome.
 */
public interface ConnectionListener {
    void onStarted();

    void onPausedChanged(boolean paused);

    void onError(PresentationException error);

    void onCancelled();

    void onDisconnected();

    void onPresentationLoaded(Presentation presentation);

    /**
     * The total comes before the amount done.
     */
    void onProgress(long total, long done);

    void onCompleted();
}
