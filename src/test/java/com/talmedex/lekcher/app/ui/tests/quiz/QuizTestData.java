package com.talmedex.lekcher.app.ui.tests.quiz;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.talmedex.lekcher.api.nearby.PdfPresentationLoader;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationCallback;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.ResourceMetadata;
import com.talmedex.lekcher.app.ui.PdfSource;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** A stored two-page presentation for the quiz screens, and waits on the main looper. */
class QuizTestData {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull(v);
        v.performClick();
        idle();
    }

    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback", result.get());
        return result.get();
    }

    static Presentation importTwoPages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PDFBoxResourceLoader.init(context);
        File pdf = new File(context.getCacheDir(), "two.pdf");
        PDDocument document = new PDDocument();
        document.addPage(new PDPage(new PDRectangle(120, 160)));
        document.addPage(new PDPage(new PDRectangle(120, 160)));
        document.save(pdf);
        document.close();
        ResourceMetadata metadata = new ResourceMetadata();
        metadata.name = "Lecture";
        AtomicReference<Object> result = new AtomicReference<>();
        new PdfPresentationLoader().load(context, new PdfSource(new FileInputStream(pdf), metadata),
                new PdfPresentationLoader.LoadCallback() {
                    @Override
                    public void onError(PresentationException e) {
                        result.set(e);
                    }

                    @Override
                    public void onLoaded(Presentation s) {
                        result.set(s);
                    }
                });
        return (Presentation) await(result);
    }

    static Presentation load(long id) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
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
        return (Presentation) await(result);
    }
}
