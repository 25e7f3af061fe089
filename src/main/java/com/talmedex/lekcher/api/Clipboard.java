package com.talmedex.lekcher.api;

/**
 * The app's clipboard for quiz questions and slides: one content at a time, with the action that
 * put it there and the slide it came from.
 */
public class Clipboard {

    /** What the clipboard can hold. */
    public interface ClipboardContent {
    }

    public enum ClipboardAction {COPY, CUT}

    private ClipboardContent content;
    private ClipboardAction action;
    private int sourceId;

    /**
     * Replaces whatever was held. All three fields change under one lock, so a reader never sees a
     * content paired with another copy's action or source.
     */
    public synchronized void setContent(int sourceId, ClipboardContent content, ClipboardAction action) {
        this.sourceId = sourceId;
        this.content = content;
        this.action = action;
    }

    /**
     * Looks only at the content, so a null content counts as empty whatever action was given.
     */
    public synchronized boolean hasContent() {
        return content != null;
    }

    /**
     * Afterwards getAction returns null and getSourceId 0.
     */
    public synchronized void clear() {
        content = null;
        action = null;
        sourceId = 0;
    }

    public synchronized ClipboardContent getContent() {
        return content;
    }

    public synchronized ClipboardAction getAction() {
        return action;
    }

    public synchronized int getSourceId() {
        return sourceId;
    }
}
