/*
 * Wraps a stream that is already open as a document source; openStream returns that same stream on
 * every call and does not read the cancellation signal.
 */
package com.talmedex.lekcher.app.ui;

import android.os.CancellationSignal;

import com.talmedex.lekcher.api.nearby.ResourceMetadata;

import java.io.InputStream;

/**
 * A PDF document read from an open stream.
 */
public class PdfSource extends DocumentSource {

    private final InputStream stream;

    public PdfSource(InputStream stream, ResourceMetadata metadata) {
        super(metadata);
        this.stream = stream;
    }

    @Override
    public InputStream openStream(CancellationSignal signal) {
        return stream;
    }
}
