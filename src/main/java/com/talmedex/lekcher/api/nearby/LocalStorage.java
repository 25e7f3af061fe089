/*
 * Maps presentations to folders under the app's private files. getStorageDir gives
 * presentations_<mode name>, getPresentationDir nests presentation-<id> inside it, and
 * getPresentationDirFor takes both values from a Presentation. Folders are made on demand, and a
 * failure raises PresentationException code 112. readJson reads a whole file as UTF-8 and parses
 * it into an org.json object or array.
 */
package com.talmedex.lekcher.api.nearby;

import android.content.Context;

import common.core.io.util.FileUtils;
import common.core.io.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's storage of presentations: one folder per PresenceMode under the app's files, holding a
 * "presentation-<id>" folder for each presentation, and the cache folder.
 */
public class LocalStorage {

    protected final Context context;

    public LocalStorage(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public File getStorageDir(PresenceMode mode) throws PresentationException {
        // For example, id 42 lives in files/presentations_<mode name>/presentation-42.
        File dir = new File(context.getFilesDir(), "presentations_" + mode.name());
        // An existing folder is kept. mkdirs returning false on a missing folder means it could
        // not be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new PresentationException(112, "cannot create " + dir);
        }
        return dir;
    }

    public File getPresentationDir(long id, PresenceMode mode, boolean create) throws PresentationException {
        File dir = new File(getStorageDir(mode), "presentation-" + id);
        // When create is false, the path is returned whether or not it exists, and nothing is
        // made.
        if (create && !dir.isDirectory() && !dir.mkdirs()) {
            throw new PresentationException(112, "cannot create " + dir);
        }
        return dir;
    }

    public File getPresentationDirFor(Presentation presentation, boolean create) throws PresentationException {
        return getPresentationDir(presentation.getPresentationId(), presentation.getOrigin(), create);
    }

    public File getCacheDirectory() {
        return context.getCacheDir();
    }

    /** Reads a JSON object, or an array when object is false. */
    public Object readJson(File file, boolean object) throws PresentationException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file is decoded as UTF-8 before any parsing.
            String text = new String(StreamUtils.toByteArray(in, file.length()), StandardCharsets.UTF_8);
            return object ? new JSONObject(text) : new JSONArray(text);
        } catch (Exception e) {
            // Any failure, whether opening, reading or bad JSON syntax, becomes code 112 with the
            // cause kept.
            throw new PresentationException(112, e);
        } finally {
            StreamUtils.closeInput(in);
        }
    }

    public void deleteDirectory(File dir) {
        FileUtils.deleteDirectory(dir);
    }
}
