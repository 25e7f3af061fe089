/*
 * Writes a generated graph resource into a presentation's directory, as raw bytes or as JSON text.
 * It names the file after a URN built for it and returns that URN parsed back with the file
 * attached. A static counter, seeded randomly, supplies a fresh number for each resource.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import common.core.io.util.StreamUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import org.json.JSONObject;

/**
 * Writes resource files and builds their urns.
 */

public class ResourceWriter {

    private static final Random random = new Random();

    /**
     * Seeded from a random long so the numbers differ between runs; nextSequence increments it
     * before returning it.
     */
    private static long sequence = Math.abs(random.nextLong());

    static ResourceUrn attachFile(String urn, @Nullable File file) {
        // parse may return a cached instance for this string, so the file is set on that shared
        // object.
        ResourceUrn r = ResourceUrn.parse(urn);
        r.setFile(file);
        return r;
    }
    /**
     * Writes the bytes, or the JSON object when there are no bytes, to a new graph resource file.
     */
    private static ResourceUrn writeResource(PresentationManager pm, @NonNull SlideSet slideSet, @Nullable JSONObject obj
            , byte[] bytes, int position) throws Exception {

        // In the buildUrn call below, the presentation id fills the revision slot and this
        // sequence number the resource-id slot, with the page count as page and the position as
        // variant.
        long revision = nextSequence();
        long id = slideSet.getPresentation().getPresentationId();
        ResourceUrn.ResourceType type = ResourceUrn.ResourceType.Graph;
        File dir = pm.getPresentationDirFor(slideSet.getPresentation(), false);

        String urn = ResourceUrn.buildUrn(type, "txt", id, revision, slideSet.getPageCount(), position);
        File file = new File(dir, urn);
        if (bytes != null) {
            writeBinary(file, bytes);
        } else {
            writeJson(file, obj);
        }
        return attachFile(urn, file);
    }

    static ResourceUrn writeBytesResource(PresentationManager pm, @NonNull SlideSet slideSet, byte[] bytes
            , int position) throws Exception {

        return writeResource(pm, slideSet, null, bytes, position);
    }

    /**
     * Synchronized, so concurrent writers receive distinct numbers.
     */
    private static synchronized long nextSequence() {
        return ++sequence;
    }

    private static void writeBinary(File file, byte[] bytes) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        FileOutputStream out = new FileOutputStream(file);
        StreamUtils.copy(in, out);
        StreamUtils.closeInput(in);
        StreamUtils.closeOutput(out);
    }

    /**
     * Writes the whole JSON text through a buffered writer, then closes the buffered writer and
     * the file writer.
     */
    private static void writeJson(File file, JSONObject jsonObject) throws IOException {
        FileWriter fw = new FileWriter(file);
        BufferedWriter w = new BufferedWriter(fw);
        String jsonStr = jsonObject.toString();
        w.write(jsonStr);
        w.flush();
        StreamUtils.closeWriter(w);
        StreamUtils.closeWriter(fw);
    }
}
