/*
 * Maps the Google Docs, Sheets and Slides MIME types to their export and open URL types and their
 * display labels. fromMimeType picks a constant by exact MIME string. getExportType gives the
 * GoogleUrlType used to build a PDF export link.
 */
package com.talmedex.lekcher.api.google;

import androidx.annotation.Nullable;

public enum GoogleFileType {
    /**
     * Google Docs document
     */
    DOCUMENT("application/vnd.google-apps.document", GoogleUrlType.DOCUMENT_EXPORT, GoogleUrlType.DOCUMENT_OPEN, "Google Docs"),

    /**
     * Google Sheets spreadsheet
     */
    SPREADSHEETS("application/vnd.google-apps.spreadsheet", GoogleUrlType.SPREADSHEETS_EXPORT, GoogleUrlType.SPREADSHEETS_OPEN, "Google Sheets"),

    /**
     * Google Slides presentation
     */
    PRESENTATION("application/vnd.google-apps.presentation", GoogleUrlType.PRESENTATION_EXPORT, GoogleUrlType.PRESENTATION_OPEN, "Google Slides");

    /**
     * These fields are package-private, so classes in this package read them directly.
     */
    final String mimeType;
    final GoogleUrlType exportType;
    final GoogleUrlType openType;

    final String label;

    GoogleFileType (String mimeType, GoogleUrlType export, GoogleUrlType open, String label) {
        this.mimeType = mimeType;
        this.exportType = export;
        this.openType = open;
        this.label = label;
    }

    /**
     * Matching is exact and case-sensitive. Null, or any other MIME type such as a plain PDF,
     * gives null, so callers must check the result before use.
     */
    public static @Nullable GoogleFileType fromMimeType(String mimeType) {
        if (mimeType == null) return null;

        switch (mimeType) {
            case "application/vnd.google-apps.document":
                return GoogleFileType.DOCUMENT;

            case "application/vnd.google-apps.spreadsheet":
                return GoogleFileType.SPREADSHEETS;

            case "application/vnd.google-apps.presentation":
                return GoogleFileType.PRESENTATION;
        }
        return null;
    }

    public GoogleUrlType getExportType() {
        return exportType;
    }
}
