/*
 * Holds a resource's public and private metadata and parses it from JSON objects that use the same
 * keys buildManifest writes.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceMetadata {

    public String account;
    public String label;
    public String storageId;
    public String name;
    public String md5Checksum;
    public String mimeType;
    public long length;
    public long sizeHint;
    public Size dimensions;
    /**
     * Stays true when the private metadata is absent or has no backup key.
     */
    public boolean backup = true;

    /**
     * dimensions is required and is read as a string for Size.parse; without it a RuntimeException
     * is thrown. Other keys are optional and leave their field at its default of null, 0 or true;
     * label and sizeHint are not read here.
     */
    public static ResourceMetadata parse(JSONObject resourceMetadata, @Nullable JSONObject privateMetadata) throws JSONException {
        ResourceMetadata metadata = new ResourceMetadata();

        if (resourceMetadata.has("dimensions")) {
            metadata.dimensions = Size.parse(resourceMetadata.getString("dimensions"));
        }
        else {
            throw new RuntimeException("Size cannot be null");
        }

        if (resourceMetadata.has("length")) {
            metadata.length = resourceMetadata.getLong("length");
        }

        if (resourceMetadata.has("md5_checksum")) {
            metadata.md5Checksum = resourceMetadata.getString("md5_checksum");
        }

        if (resourceMetadata.has("mime_type")) {
            metadata.mimeType = resourceMetadata.getString("mime_type");
        }

        if (privateMetadata != null) {
            if (privateMetadata.has("storage_id")) {
                metadata.storageId = privateMetadata.getString("storage_id");
            }

            if (privateMetadata.has("name")) {
                metadata.name = privateMetadata.getString("name");
            }

            if (privateMetadata.has("account")) {
                metadata.account = privateMetadata.getString("account");
            }

            if (privateMetadata.has("backup")) {
                metadata.backup = privateMetadata.getBoolean("backup");
            }
        }

        return metadata;
    }
}
