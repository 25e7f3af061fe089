package com.talmedex.lekcher.api.nearby;

import java.util.concurrent.atomic.AtomicReference;

/** A session callback that keeps what it is handed: the session once its file is ready, or the error. */
public class SessionResult extends AtomicReference<Object> implements SessionCallback {
    public void onStatus(String statusMessage) {}
    /**
     * Only the file-ready and error callbacks set a value, so a wait on this ends with one of the
     * two.
     */
    public void onFileReady(Session s, Endpoint endpoint) { set(s); }
    public void onComplete() {}
    public void onError(PresentationException e) { set(e); }
}
