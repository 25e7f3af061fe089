package com.talmedex.lekcher.api.nearby;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talmedex.lekcher.app.ui.PdfSource;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

/** Test PDFs made with pdfbox-android and imported through PdfPresentationLoader, as the tests share them. */
public class PdfImports {

    /** Adds the pages of a test PDF to its document. */
    public interface Pages {
        void addTo(PDDocument document) throws IOException;
    }

    /** Writes a PDF of the given pages into the cache folder under fileName. */
    public static File writePdf(Context context, String fileName, Pages pages) throws IOException {
        // pdfbox-android needs its resources loaded from the context before any document is made.
        PDFBoxResourceLoader.init(context);
        // A second call with the same fileName overwrites the earlier file.
        File pdf = new File(context.getCacheDir(), fileName);
        PDDocument document = new PDDocument();
        pages.addTo(document);
        document.save(pdf);
        // Saved and closed before return, so the file is complete when it is imported.
        document.close();
        return pdf;
    }

    /** Starts an import under the given name; the reference gets the Presentation or the PresentationException. */
    public static AtomicReference<Object> startImport(Context context, InputStream pdf, String name) {
        ResourceMetadata metadata = new ResourceMetadata();
        metadata.name = name;
        return startImport(context, pdf, metadata);
    }

    /** Starts an import of a document that metadata describes, as a document picker gives it. */
    public static AtomicReference<Object> startImport(Context context, InputStream pdf, ResourceMetadata metadata) {
        AtomicReference<Object> result = new AtomicReference<>();
        // load returns before the result is known; callers wait on the reference.
        new PdfPresentationLoader().load(context, new PdfSource(pdf, metadata), new PdfPresentationLoader.LoadCallback() {
            @Override
            public void onError(PresentationException e) {
                result.set(e);
            }

            @Override
            public void onLoaded(Presentation s) {
                result.set(s);
            }
        });
        return result;
    }

    /** Starts loading a stored presentation; the reference gets the Presentation or the PresentationException. */
    public static AtomicReference<Object> startLoad(long id) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Same pattern as startImport: the callback fills the reference later.
        PresentationManager.getInstance().loadOwnPresentation(id, new PresentationCallback() {
            @Override
            public void onLoaded(Presentation presentation) {
                result.set(presentation);
            }

            @Override
            public void onError(PresentationException error) {
                result.set(error);
            }
        });
        return result;
    }

    /** Waits for a callback, letting the main looper run the listeners posted to it. */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about 10 s; idle() runs the callbacks posted to
        // the main looper.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test with "no callback" if nothing arrived in time.
        assertNotNull("no callback", result.get());
        return result.get();
    }
}
