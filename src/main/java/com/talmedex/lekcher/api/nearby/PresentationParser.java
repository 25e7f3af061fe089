/*
 * Rebuilds a stored presentation from its manifest document, which comes from the manager. Both
 * load methods fetch that document and fail with code 110 when the manager returns none. They then
 * parse its "manifest" object into a Presentation whose resources point at files in the
 * presentation folder. loadSession also reads session_id and session_info, and JSON errors from
 * either method surface as code 112.
 */
package com.talmedex.lekcher.api.nearby;

import com.talmedex.libs.ui.device.DeviceInfo;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Presentation, or an attendee's Session, from a presentation folder and its manifest.
 */
public class PresentationParser {

    private final PresentationManager manager;

    public PresentationParser(PresentationManager manager) {
        this.manager = manager;
    }

    public Presentation loadPresentation(PresenceMode origin, long id, boolean quizResults) throws PresentationException {
        try {
            return parse(origin, id, readDocument(origin, id).getJSONObject("manifest"));
        } catch (JSONException e) {
            throw new PresentationException(112, e);
        }
    }

    /** A session stored with its manifest: the session id and the presenter's info beside it. */
    public Session loadSession(PresenceMode origin, long id, Session.SessionType type) throws PresentationException {
        try {
            JSONObject document = readDocument(origin, id);
            Presentation presentation = parse(origin, id, document.getJSONObject("manifest"));
            JSONObject info = document.optJSONObject("session_info");
            // A missing session_info becomes an empty object, so UserInfo.fromJson always receives
            // an object.
            UserInfo presenter = UserInfo.fromJson(info != null ? info : new JSONObject());
            // session_id is null when absent, and the device info comes from the manager's
            // context.
            return new Session(type, document.optString("session_id", null), presentation, presenter,
                    DeviceInfo.from(manager.getContext()), true, false, null);
        } catch (JSONException e) {
            throw new PresentationException(112, e);
        }
    }

    private JSONObject readDocument(PresenceMode origin, long id) throws PresentationException {
        JSONObject document = manager.readManifest(id, origin);
        if (document == null) {
            throw new PresentationException(110, "no manifest for presentation " + id + " origin " + origin);
        }
        return document;
    }

    private Presentation parse(PresenceMode origin, long id, JSONObject manifest) throws JSONException, PresentationException {
        // create is false: parsing only locates the folder and never makes it.
        File dir = manager.getPresentationDir(id, origin, false);
        String resource = manifest.getString("resource");
        JSONArray pages = manifest.getJSONArray("slides");
        // The array is sized from the manifest and handed to the Presentation while still empty,
        // because each SlideSet below needs the Presentation it belongs to.
        SlideSet[] slides = new SlideSet[pages.length()];
        // Missing optional keys default to an empty name, colour -1, badge 0 and creation 0. A
        // missing resource or resource_metadata throws JSONException.
        Presentation presentation = new Presentation(origin, id, manifest.optString("name"),
                ResourceWriter.attachFile(resource, new File(dir, resource)), slides,
                manifest.optInt("color", -1), manifest.optInt("badge", 0), manifest.optLong("creation"),
                ResourceMetadata.parse(manifest.getJSONObject("resource_metadata"),
                        manifest.optJSONObject("resource_metadata_private")));
        for (int i = 0; i < slides.length; i++) {
            JSONObject page = pages.getJSONObject(i);
            // The page number is read from the manifest, not taken from the loop index. The quiz
            // is optional, and null means the page has none.
            slides[i] = new SlideSet(presentation, page.getInt("number"),
                    page.has("quiz") ? Slide.fromJson(page.getJSONObject("quiz")) : null);
            JSONArray resources = page.optJSONArray("resources");
            // The null check in the loop condition makes a page without a resources array add
            // nothing.
            for (int j = 0; resources != null && j < resources.length(); j++) {
                String urn = resources.getString(j);
                // Each URN also names a file relative to the presentation folder.
                slides[i].add(ResourceWriter.attachFile(urn, new File(dir, urn)));
            }
        }
        return presentation;
    }
}
