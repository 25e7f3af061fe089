/*
 * Carries an action code, a page number and an optional overlay resource name as one message.
 * write emits the fields in the order read consumes them (action, page, overlay), and null and
 * EMPTY are interchangeable for the overlay: write sends EMPTY for null, and getOverlayResource
 * turns EMPTY back into null.
 */
package com.talmedex.lekcher.api.protocol.message.presenter;

import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.protocol.MessageBase;

import java.io.IOException;

public class PageActionMessage extends MessageBase {
    private int action;

    private static final String EMPTY = "";

    private String overlayResource = EMPTY;

    private int page;

    public PageActionMessage() {
        super((byte) 26);
    }

    public int getAction() {
        return action;
    }

    @Nullable
    public String getOverlayResource() {
        return EMPTY.equals(overlayResource) ? null : overlayResource;
    }

    public int getPage() {
        return page;
    }

    /**
     * Field order must match write; reordering either side misaligns every later field.
     */
    public void read(byte[] bytes) throws Exception {
        action = readInt();
        page = readInt();
        overlayResource = readString();
    };

    public void setAction(int action) {
        this.action = action;
    }

    public void setOverlayResource(String overlayResource) {
        this.overlayResource = overlayResource;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public MessageParts write() throws IOException
    {
        preWriteInt(action);
        preWriteInt(page);
        preWriteString(overlayResource == null ? EMPTY : overlayResource);

        return computeWrite();
    }
}
