/*
 * URL templates for exporting Google files as PDF or opening them for editing. buildUrl fills in a
 * file ID, and open shows the result in a viewer app.
 */
package com.talmedex.lekcher.api.google;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public enum GoogleUrlType {
    DOCUMENT_EXPORT("docs.google.com/document/d/$FILEID/export?format=pdf"),
    SPREADSHEETS_EXPORT("docs.google.com/spreadsheets/d/$FILEID/export?format=pdf"),
    PRESENTATION_EXPORT("docs.google.com/presentation/d/$FILEID/export?format=pdf"),
    DOCUMENT_OPEN("docs.google.com/document/d/$FILEID/edit"),
    SPREADSHEETS_OPEN("docs.google.com/spreadsheets/d/$FILEID/edit"),
    PRESENTATION_OPEN("docs.google.com/presentation/d/$FILEID/edit");

    String urlTemplate;
    GoogleUrlType(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    public String buildUrl(String fileId) {
        return "https://" + urlTemplate.replace("$FILEID", fileId);
    }

    public void open(Context context, String fileId) {
        String url = buildUrl(fileId);

        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(url));

        // If no app can handle the URL, startActivity throws ActivityNotFoundException.
        context.startActivity(myIntent);
    }
}
