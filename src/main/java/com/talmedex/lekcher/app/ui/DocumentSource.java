package com.talmedex.lekcher.app.ui;

import android.content.Context;
import android.os.CancellationSignal;

import com.talmedex.lekcher.api.nearby.ResourceMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A document to import: where its bytes come from, its metadata, and the local copy made of it.
 */
public abstract class DocumentSource {

    public File file;
    public ResourceMetadata metadata;

    protected DocumentSource(ResourceMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * The caller owns the returned stream. The signal lets it abandon a slow open.
     */
    public abstract InputStream openStream(CancellationSignal signal) throws IOException;

    /** A new file in the app's cache to copy the document into. */
    public File createOutputFile(Context context, String extension) throws IOException {
        // createTempFile adds a unique number and creates the empty file. For example, "pdf" gives
        // something like "document123.pdf". The system may clear the cache directory.
        return File.createTempFile("document", "." + extension, context.getCacheDir());
    }
}
