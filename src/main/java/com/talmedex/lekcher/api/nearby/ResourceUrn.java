/*
 * Models a resource name of the form res_type_extension_revision with optional resource id, page,
 * variant and fragment, and converts between that string and its fields. buildUrnWithFragment
 * writes the string; parse reads it back and keeps each parsed instance in a static cache keyed by
 * the exact string. Equality looks only at resource id and revision, and an instance can point at
 * a local file whose bytes readBytes loads.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.NonNull;

import lib.common.io.util.FileNameUtils;
import common.core.io.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Uniform resource name of a resource, formatted as
 * res_type_extension_revision[_resourceId[_page[_variant]]][#fragment]
 */
public class ResourceUrn  implements Serializable {

    public enum ResourceType {
        Comment,
        Title,
        Text,
        Graph,
        Bitmap,
        Thumb,
        Note,
        Doc,
        Audio,
        Video,
        Manifest,
        Picture,
        Poly,
        Presentation,
        ;

        /**
         * Takes the second underscore-separated segment and matches it case-insensitively against
         * the constant names, so "res_graph_txt_5" gives Graph. An unknown segment gives null, and
         * a string with no underscore throws ArrayIndexOutOfBoundsException.
         */
        public static ResourceType fromUrn(String urn) {
            if (urn == null) return null;
            String n = urn.split("_")[1];
            for (ResourceType val: ResourceType.values()) {
                if (val.name().toLowerCase().equalsIgnoreCase(n))
                    return val;
            }
            return null;
        }

        public String getKey() {
            return this.name().toLowerCase();
        }
    }

    /**
     * parse returns the same instance for the same string, and instances can change through
     * setFile, setFragment and setPage, so a change made after one parse is seen by later parses
     * of that string. Entries are never removed in this class.
     */
    private static HashMap<String, ResourceUrn> urnCache = new HashMap<>();

    private long resourceId;
    private String extension;
    private long revision;

    /**
     * The part of the URN that follows the # sign, if any.
     */
    private String fragment;
    /**
     * Holds the local file of this resource if any
     */
    private File file;
    private int page;
    private ResourceType type;
    private int variant;

    public ResourceUrn(long revision, @NonNull ResourceType type, @NonNull File file) {
        this(revision, type, file, FileNameUtils.getExtension(file.getName()));
    }

    public ResourceUrn(long revision, @NonNull ResourceType type, @NonNull File file, String extension) {
        // Defaults for a file-backed resource are resource id 0, page -1, variant -1 and no
        // fragment; with id 0, the formatted name stops after the revision.
        this(revision, 0L, -1, type, file, -1, extension, null);
    }

    public ResourceUrn(long revision, Long resourceId
            , int page, ResourceType type, File file, int variant
            , String extension, String fragment) {

        this.extension = extension;
        if (resourceId != null) this.resourceId = resourceId;
        this.revision = revision;
        this.page = page;
        this.type = type;
        this.variant = variant;
        this.fragment = fragment;
        setFile(file);
    }

    public static ResourceUrn copy(ResourceUrn r) {
        return new ResourceUrn(r.getRevision(), r.getResourceId(), r.getPage()
                , r.getType(), r.getFile(), r.getVariant(), r.getExtension(), r.getFragment());
    }

    public static ResourceUrn create(ResourceType type, String extension, long revision) {
        // Page and variant are 0 here, unlike the -1 of the file constructors; both format the
        // same, since id 0 drops every later segment.
        return new ResourceUrn(revision, 0L, 0, type, null, 0, extension, null);
    }

    public static ResourceUrn createRevision(ResourceType type, String extension, long revision
            , long resourceId, int page, int position) {
        return new ResourceUrn(revision, resourceId, page, type, null, position, extension, null);
    }

    public static String buildUrn(ResourceType type, String extension, long revision
            , long resourceId, int page, int position) {
        return buildUrnWithFragment(type, extension, revision, resourceId, page, position, null);
    }

    public static String buildUrnWithFragment(ResourceType type, String extension, long revision
            , long resourceId, int page, int position, String fragment) {

        // Each optional segment needs the one before it. For a Graph txt resource with revision 5,
        // id 9, page 2 and position -1, the result is res_graph_txt_5_9_2; with page 0, page and
        // position are both dropped, giving res_graph_txt_5_9.
        String urn = "res_" + type.getKey() + "_" + extension + "_" + revision;
        if (resourceId > 0) {
            urn = urn + "_" + resourceId;
            if (page > 0) {
                urn = urn + "_" + page;
                if (position > -1) {
                    urn = urn + "_" + position;
                }
            }
        }

        if (fragment != null) {
            urn += "#" + fragment;
        }
        return urn;
    }

    /**
     * Reads extension, revision, id, page and variant from underscore segments 2 to 6, so
     * res_graph_txt_7_42_3_1#a gives revision 7, id 42, page 3, variant 1 and fragment a. Missing
     * segments default to id 0, page 0 and variant -1, and non-numeric ones throw
     * NumberFormatException.
     */
    public static ResourceUrn parse(String urn) {
        if (urn == null)
            throw new IllegalArgumentException("Urn cannot be null");

        if (urnCache.containsKey(urn)) {
            return urnCache.get(urn);
        }
        boolean hasFragment = urn.contains("#");
        // Only the last # separates the fragment; the text before it is split on underscores.
        String prefix = hasFragment ? urn.substring(0, urn.lastIndexOf("#")) : urn;
        String[] seg = prefix.split("_");
        if (seg.length < 4)
            throw new IllegalArgumentException("Invalid Urn");

        String frag = hasFragment ? urn.substring(urn.lastIndexOf("#") + 1) : null;
        ResourceUrn resource;
        resource = new ResourceUrn(
                Long.valueOf(seg[3])
                , seg.length > 4 ? Long.valueOf(seg[4]) : 0L
                , seg.length > 5 ? Integer.valueOf(seg[5]) : 0
                , ResourceType.fromUrn(urn)
                , null
                , seg.length > 6 ? Integer.valueOf(seg[6]) : -1
                , seg[2]
                , frag);
        urnCache.put(urn, resource);
        return resource;
    }

    /**
     * Reads file.length() bytes. A null file or any exception gives null, and the exception is
     * printed.
     */
    public static byte[] readFileBytes(File file) {
        if (file == null) return null;
        try {
            FileInputStream r = new FileInputStream(file);
            byte[] bytes = StreamUtils.toByteArray(r, file.length());
            StreamUtils.closeInput(r);
            return bytes;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Two urns are equal when their resource id and revision match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ResourceUrn.class != o.getClass()) return false;

        ResourceUrn urn = (ResourceUrn) o;

        // Type, extension, page, variant, fragment and file are ignored, so names differing only
        // in page are equal; hashCode uses the same two fields.
        if (resourceId != urn.resourceId) return false;
        return revision == urn.revision;
    }

    public File getFile() {
        // A missing file is replaced by a new File for the same absolute path, so the reference
        // returned may differ from the one set.
        if (file != null && !file.exists()) {
            file = new File(file.getAbsolutePath());
        }
        return this.file;
    }

    public byte[] readBytes() {
        if (file == null)
            return null;
        return readFileBytes(file);
    }

    @Override
    public int hashCode() {
        // Casting revision to int keeps only its low 32 bits, so revisions that differ only above
        // them hash alike.
        int result = (int) (resourceId ^ (resourceId >>> 32));
        result = 31 * result + (int) (revision);
        return result;
    }

    public String getExtension() {
        return extension;
    }

    public String getFragment() {
        return fragment;
    }

    public long getRevision() {
        return revision;
    }

    public long getResourceId() {
        return resourceId;
    }

    public int getVariant() {
        return variant;
    }

    public int getPage() {
        return page;
    }

    public ResourceType getType() {
        return type;
    }

    public String asString() {
        return this.toString();
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * forceStrip drops the fragment; otherwise the result equals toString.
     */
    public String formatUrn(boolean forceStrip) {
        return buildUrnWithFragment(type, extension, revision, resourceId, page, variant, forceStrip ? null : fragment);
    }

    @Override
    public String toString() {
        return formatUrn(false);
    }
}
