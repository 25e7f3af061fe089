/*
 * Keeps a presentation's manifest, the "manifest" object inside a JSON document stored in the
 * presentation's folder, and edits it. ensureLoaded reads the document lazily, and the accessors
 * call it first; each mutator changes the in-memory JSON and then calls save, which puts the
 * manifest back and writes the whole document through PresentationManager. Slides are matched by
 * their "number" field, which holds a slide's page count.
 */
package com.talmedex.lekcher.api.nearby;

import android.os.Build.VERSION_CODES;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import common.core.io.util.StreamUtils;
import common.core.logging.android.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationMetadata {

    private final Object lock = new Object();
    private final long id;
    private final PresenceMode location;
    /**
     * Null until the manifest is loaded or built; save does nothing while it is null.
     */
    private JSONObject manifest;
    private JSONObject document;

    /**
     * In this form nothing is read until a method needs the manifest.
     */
    PresentationMetadata(long uid, PresenceMode location) {
        this.id = uid;
        this.location = location;
    }

    /**
     * The id comes from manifest.id, so a document without a manifest or an id fails with
     * JSONException.
     */
    PresentationMetadata(JSONObject doc, PresenceMode location) throws JSONException {
        this.document = doc;
        this.manifest = this.document.getJSONObject("manifest");
        this.id = this.manifest.getLong("id");
        this.location = location;
    }

    /**
     * Writes the given document straight away, so the manifest is stored before it is returned.
     */
    public static PresentationMetadata load(JSONObject manifest, PresenceMode location) throws PresentationException, IOException, JSONException {
        PresentationMetadata editor = new PresentationMetadata(manifest, location);
        editor.save();
        return editor;
    }

    /**
     * Fills the existing manifest object in place, so keys this method does not set, such as
     * color, badge or poly-scenes, survive. The slides array is rebuilt from the presentation and
     * each entry holds only number and quiz, so lists of resources stored on earlier slide entries
     * are not carried over.
     */
    private JSONObject buildManifest(Presentation presentation) throws Exception {
        this.ensureLoaded();
        String presentationUrn = presentation.getResource().asString();
        JSONObject manifest = this.manifest;
        manifest.put("id", presentation.getPresentationId());
        manifest.put("creation", presentation.now());
        manifest.put("name", presentation.getName());
        manifest.put("slides_count", presentation.getSlides().length);
        manifest.put("resource", presentationUrn);
        ResourceMetadata metadata = presentation.getMetadata();
        JSONObject resourceMetadata = new JSONObject();
        resourceMetadata.put("length", metadata.length);
        resourceMetadata.put("md5_checksum", metadata.md5Checksum);
        resourceMetadata.put("dimensions", metadata.dimensions);
        resourceMetadata.put("mime_type", metadata.mimeType);
        manifest.put("resource_metadata", resourceMetadata);
        JSONObject privateMetadata = new JSONObject();
        privateMetadata.put("storage_id", metadata.storageId);
        privateMetadata.put("name", metadata.name);
        privateMetadata.put("account", metadata.account);
        privateMetadata.put("backup", metadata.backup);
        manifest.put("resource_metadata_private", privateMetadata);
        JSONArray slides = new JSONArray();
        SlideSet[] slideSets = presentation.getSlides();

        for (SlideSet item : slideSets) {
            slides.put(this.slideJson(item));
        }

        manifest.put("slides", slides);
        return manifest;
    }

    /**
     * The quiz key appears only when the slide has state; a JSONException is printed and returns
     * the entry as far as it got.
     */
    private JSONObject slideJson(SlideSet slide) {
        JSONObject info = new JSONObject();
        try {
            info.put("number", slide.getPageCount());
            if (slide.getState() != null) {
                info.put("quiz", slide.getState().toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    // Returns null when no number matches.
    private JSONObject findSlideByNumber(int pageNumber) throws JSONException {
        // Linear scan in which the first entry with the number wins.
        JSONArray slides = this.manifest.getJSONArray("slides");

        JSONObject item = null;
        for (int i = 0; i < slides.length(); ++i) {
            item = slides.getJSONObject(i);
            if (item.getInt("number") == pageNumber) {
                return item;
            }
        }

        return null;
    }

    private JSONObject findSlide(SlideSet slide) throws JSONException {
        return this.findSlideByNumber(slide.getPageCount());
    }

    private JSONObject getManifest() throws Exception {
        this.ensureLoaded();
        return this.manifest;
    }

    /**
     * Throws when the presentation folder does not exist; the file name is the manifest URN string
     * built from the id.
     */
    private File getFile() throws Exception {
        File root = PresentationManager.getInstance().getPresentationDir(this.id, this.location, false);
        if (!root.exists()) {
            throw new Exception("Presentation not found");
        }
        ResourceUrn urn = ResourceUrn.create(ResourceUrn.ResourceType.Manifest, "dat", this.id);
        return new File(root, urn.asString());
    }

    private List<String> getPolyScenes() throws Exception {
        this.ensureLoaded();
        JSONArray polyScenes;
        // A manifest without "poly-scenes" yields an empty list.
        if (this.manifest.has("poly-scenes")) {
            polyScenes = this.manifest.getJSONArray("poly-scenes");
        } else {
            polyScenes = new JSONArray();
        }
        List<String> items = new ArrayList();
        for (int i = 0; i < polyScenes.length(); ++i)
            items.add(polyScenes.getString(i));
        return items;
    }

    /**
     * Loads only once, under the lock: a file that exists is read line by line, joined without
     * separators, parsed, and its manifest taken; a missing file starts an empty document and
     * manifest, which a later save writes out.
     */
    private void ensureLoaded() throws Exception {
        synchronized (this.lock) {
            if (this.manifest == null) {
                File doc = this.getFile();
                if (doc.exists()) {
                    FileReader reader = new FileReader(doc);
                    BufferedReader buffer = new BufferedReader(reader);
                    StringBuilder document = new StringBuilder();

                    String line;
                    while ((line = buffer.readLine()) != null) {
                        document.append(line);
                    }

                    this.document = new JSONObject(document.toString());
                    this.manifest = this.document.getJSONObject("manifest");
                    StreamUtils.closeQuietly(buffer);
                    StreamUtils.closeQuietly(reader);
                } else {
                    this.manifest = new JSONObject();
                    this.document = new JSONObject();
                }
            }

        }
    }

    private void save() throws PresentationException, IOException, JSONException {
        if (this.manifest == null) {
            return;
        }

        synchronized (this.lock) {
            // The put is needed because an empty start creates the manifest apart from the
            // document, which does not yet contain it.
            this.document.put("manifest", this.manifest);
            PresentationManager.getInstance().saveManifest(this.id, this.location, this.document);
            Logger.debug("MetadataEditor", this.document.toString());
        }
    }

    /**
     * Copies every element except the one at index; an index outside the array yields a full copy.
     */
    private JSONArray removeAt(JSONArray other, int index) throws JSONException {
        JSONArray result = new JSONArray();
        int len = other.length();
        for (int i = 0; i < len; i++)
            if (i != index)
                result.put(other.get(i));

        return result;
    }

    private void removeQuiz(SlideSet slide) throws Exception {
        this.ensureLoaded();
        JSONObject jinfo = this.findSlide(slide);
        // Saves only when a quiz was present.
        if (jinfo.has("quiz")) {
            jinfo.remove("quiz");
            this.save();
        }
    }

    /**
     * Adding appends the string even if it is already listed. Removing drops only the first equal
     * entry, by building a copy, and returns without saving when the slide or its list is absent.
     */
    private void updateResources(SlideSet slide, ResourceUrn other, boolean added) throws Exception {
        this.ensureLoaded();
        JSONObject item = this.findSlide(slide);
        if (item == null) {
            return;
        }

        JSONArray jinfo;
        if (!added) {
            if (!item.has("resources")) {
                return;
            }

            String source = other.toString();
            jinfo = item.getJSONArray("resources");

            for (int i = 0; i < jinfo.length(); ++i) {
                if (source.equals(jinfo.getString(i))) {
                    jinfo = this.removeAt(jinfo, i);
                    break;
                }
            }
        } else {
            if (!item.has("resources")) {
                jinfo = new JSONArray();
            } else {
                jinfo = item.getJSONArray("resources");
            }

            jinfo.put(other.toString());
            item.put("resources", jinfo);
        }

        // On removal this replaces the old array with the new copy from removeAt.
        item.put("resources", jinfo);
        this.save();
    }

    void addResource(SlideSet slide, ResourceUrn other) throws Exception {
        this.updateResources(slide, other, true);
    }

    public JSONObject getDocument() throws Exception {
        this.ensureLoaded();
        return this.document;
    }

    public PresenceMode getLocation() {
        return this.location;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Takes every slide's resources in slide order, keeping duplicates and logging each; the
     * manifest must have a slides array.
     */
    List<String> getResources() throws Exception {
        this.ensureLoaded();
        List<String> resources = new ArrayList();
        JSONArray slides = this.manifest.getJSONArray("slides");

        for (int i = 0; i < slides.length(); ++i) {
            JSONObject slide = slides.getJSONObject(i);
            if (slide.has("resources")) {
                JSONArray json = slide.getJSONArray("resources");

                for (int j = 0; j < json.length(); ++j) {
                    resources.add(json.getString(j));
                    Log.d("MetadataEditor", "->>" + json.getString(j));
                }
            }
        }

        return resources;
    }

    /**
     * getPolyScenes runs first and loads the manifest, so reading "resource" afterwards does not
     * hit a null manifest; the main resource comes last.
     */
    public Collection<String> getResourceNames() throws Exception {
        Collection<String> names = new ArrayList(this.getPolyScenes());
        names.add(this.manifest.getString("resource"));
        return names;
    }

    void removeResource(SlideSet slide, ResourceUrn other) throws Exception {
        this.updateResources(slide, other, false);
    }

    /**
     * The in-place JSONArray.remove used below needs API level 19 or later.
     */
    @RequiresApi(
            api = VERSION_CODES.KITKAT
    )
    void removeQuestion(SlideSet slide, Question question) throws Exception {
        this.ensureLoaded();
        JSONObject jinfo = this.findSlide(slide);
        if (jinfo.has("quiz")) {
            JSONArray questions = jinfo.getJSONObject("quiz").getJSONArray("questions");
            // With one question or none, the whole quiz is removed and the id is not checked.
            if (questions.length() <= 1) {
                this.removeQuiz(slide);
            } else {
                for (int i = 0; i < questions.length(); ++i) {
                    // Removes the first question with the same id and saves; if no id matches,
                    // nothing is saved.
                    if (question.getId() == questions.getJSONObject(i).getLong("id")) {
                        questions.remove(i);
                        this.save();
                        break;
                    }
                }
            }
        }

    }

    public void update(Presentation presentation) throws Exception {
        this.manifest = this.buildManifest(presentation);
        this.save();
    }

    void setQuiz(SlideSet slide, Slide state) throws Exception {
        this.ensureLoaded();
        JSONObject jinfo = this.findSlide(slide);
        if (jinfo.has("quiz")) {
            jinfo.remove("quiz");
        }

        jinfo.put("quiz", state.toJson());
        this.save();
    }

    /**
     * A null name, or -1 for color or badge, leaves that key as it is; the document is saved even
     * when nothing changed.
     */
    void setStyle(@Nullable String name, int color, int badge) throws Exception {
        this.ensureLoaded();
        JSONObject manifest = this.getManifest();
        if (name != null) {
            manifest.put("name", name);
        }

        if (color != -1) {
            manifest.put("color", color);
        }

        if (badge != -1) {
            manifest.put("badge", badge);
        }

        this.save();
    }
}
