package com.talmedex.lekcher.app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.nearby.AuthenticationManager;
import com.talmedex.lekcher.api.nearby.ResourceMetadata;
import com.talmedex.lekcher.app.service.PresentationService;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The browse screen's base: the account (sign-in through AuthenticationManager), PDF files chosen
 * with the system's document picker, and the hooks the screen fills in. A running session found
 * when the service binds goes to openViewerIfPresenting.
 */
public class GoogleDriveBaseActivity extends BaseActivity {

    /**
     * This request code tells the picker's result apart in onActivityResult.
     */
    private static final int CHOOSE_FILE_REQUEST = 2001;

    /** Gets the chosen document, or the reason there is none (the picker was cancelled). */
    public interface FileCallback {
        void onSourceReady(PdfSource source);

        void onFailure(Exception error);
    }

    private FileCallback fileCallback;

    /** Shows the signed-in user's own presentations. */
    protected void showLocalSection() {
    }

    /** Redraws what depends on the account after it changed. */
    protected void onRefresh() {
    }

    protected void openViewerIfPresenting(PresentationService service) {
    }

    @Override
    protected void onServiceBound(PresentationService service) {
        super.onServiceBound(service);
        // This runs on every bind, which happens after every start.
        openViewerIfPresenting(service);
    }

    /** Signs in the device's account. */
    public void signIn() {
        AuthenticationManager.getCurrent().signIn();
    }

    /** Signs in from a screen that needs an account, then shows the account's presentations. */
    public void startSignIn() {
        signIn();
        onRefresh();
        showLocalSection();
    }

    /** Opens the document picker for a PDF file; may be called from any thread. */
    public void chooseFile(FileCallback callback) {
        runOnUiThread(() -> {
            // A second call before a result arrives replaces the first callback, which is then
            // never called.
            fileCallback = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            startActivityForResult(intent, CHOOSE_FILE_REQUEST);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CHOOSE_FILE_REQUEST || fileCallback == null) {
            return;
        }
        // The callback is cleared before it is called, so it runs once and may start a new pick
        // itself.
        FileCallback callback = fileCallback;
        fileCallback = null;
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) {
            callback.onFailure(new Exception("No file was chosen"));
            return;
        }
        try {
            InputStream stream = getContentResolver().openInputStream(uri);
            // The opened stream is handed to PdfSource.
            callback.onSourceReady(new PdfSource(stream, describe(uri)));
        } catch (FileNotFoundException | SecurityException e) {
            callback.onFailure(e);
        }
    }

    /** The file's name without its extension, its type and its size, as the picker tells them. */
    private ResourceMetadata describe(Uri uri) {
        ResourceMetadata metadata = new ResourceMetadata();
        metadata.mimeType = getContentResolver().getType(uri);
        // The last path segment is the name used when the provider gives no display name.
        metadata.name = uri.getLastPathSegment();
        // A null cursor is allowed here: try-with-resources skips closing a null resource.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                    metadata.name = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    metadata.length = cursor.getLong(sizeIndex);
                }
            }
        }
        // The extension check ignores case, so "Slides.PDF" becomes "Slides".
        if (metadata.name != null && metadata.name.toLowerCase().endsWith(".pdf")) {
            metadata.name = metadata.name.substring(0, metadata.name.length() - 4);
        }
        return metadata;
    }
}
