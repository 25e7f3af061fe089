package com.talmedex.lekcher.api.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.talmedex.lekcher.app.ui.PdfSource;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Presentations on the device through PresentationManager as the app calls it: import a PDF, list,
 * load, thumbnail, quizzes in the manifest, style, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentationStorageTest {

    private Context context;
    private PresentationManager pm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        pm = PresentationManager.getInstance();
    }

    /** Waits for a callback, letting the main looper run the listeners posted to it. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback", result.get());
        return result.get();
    }

    /** Imports through PdfPresentationLoader; gives the Presentation or the PresentationException. */
    private Object importPdf(PdfSource source) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new PdfPresentationLoader().load(context, source, new PdfPresentationLoader.LoadCallback() {
            @Override
            public void onError(PresentationException e) {
                result.set(e);
            }

            @Override
            public void onLoaded(Presentation s) {
                result.set(s);
            }
        });
        return await(result);
    }

    private Presentation importTwoPages() throws Exception {
        PDFBoxResourceLoader.init(context);
        File pdf = new File(context.getCacheDir(), "two.pdf");
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        document.addPage(new PDPage());
        document.save(pdf);
        document.close();
        ResourceMetadata metadata = new ResourceMetadata();
        metadata.name = "Lecture";
        return (Presentation) importPdf(new PdfSource(new FileInputStream(pdf), metadata));
    }

    private Presentation load(long id) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        pm.loadOwnPresentation(id, new PresentationCallback() {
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

    @Test
    public void importListLoadAndThumbnail() throws Exception {
        Presentation imported = importTwoPages();
        assertEquals(2, imported.getSlides().length);

        AtomicReference<List<TimeSource>> listed = new AtomicReference<>();
        pm.listPresentations(PresentationManager.ListCategory.local, new PresentationManager.EmptyListListener<TimeSource>() {
            @Override
            public void onLoaded(List<TimeSource> data) {
                listed.set(data);
            }
        });
        assertEquals(1, listed.get().size());
        assertEquals(imported.getPresentationId(), ((Presentation) listed.get().get(0)).getPresentationId());

        Presentation loaded = load(imported.getPresentationId());
        assertEquals("Lecture", loaded.getName());
        assertEquals(2, loaded.getSlideCount());
        assertTrue(loaded.getResource().getFile().isFile());

        Bitmap thumbnail = pm.renderThumbnail(loaded, 2, SlideRenderer.PreviewMode.PREVIEW_SMALL);
        assertNotNull(thumbnail);
        assertTrue(thumbnail.getHeight() > 0 && thumbnail.getWidth() < thumbnail.getHeight());
    }

    @Test
    public void quizQuestionsPersistInTheManifest() throws Exception {
        Presentation presentation = importTwoPages();
        Question question = new Question(Slide.uniqueTimestamp(), "Capital of France?", new QuizOption[]{
                new QuizOption(1, "Paris", true), new QuizOption(2, "Lyon", false)});
        pm.addAnswersToSlide(presentation, 2, question);

        Presentation reloaded = load(presentation.getPresentationId());
        assertNull(reloaded.getSlide(0).getState());
        Slide quiz = reloaded.getSlide(1).getState();
        assertEquals(2, quiz.getSlideNumber());
        Question stored = quiz.findQuestion(question.getId());
        assertEquals("Capital of France?", stored.getText());
        assertTrue(stored.findOption(1).isCorrect());
        assertEquals(1, reloaded.getQuizzes().size());

        pm.removeAnswersFromSlide(reloaded, 2, stored);
        assertNull(load(presentation.getPresentationId()).getSlide(1).getState());
    }

    @Test
    public void damagedPdfGivesTheErrorCode() throws Exception {
        ResourceMetadata metadata = new ResourceMetadata();
        metadata.name = "Broken";
        Object result = importPdf(new PdfSource(new ByteArrayInputStream("not a pdf".getBytes()), metadata));
        assertEquals(119, ((PresentationException) result).getErrorCode());
        assertEquals(0, pm.loadPresentations(PresenceMode.self).size());
    }

    @Test
    public void styleIsSavedAndDeleteRemovesTheFolder() throws Exception {
        Presentation presentation = importTwoPages();
        presentation.setName("Renamed");
        presentation.setColor(0xff3949ab);
        presentation.setBadge(7);
        AtomicReference<Boolean> saved = new AtomicReference<>();
        pm.startPresentingAsync(presentation, new PresentationManager.OperationCallback() {
            @Override
            public void onSuccess() {
                saved.set(true);
            }

            @Override
            public void onFailure(Exception error) {
                saved.set(false);
            }
        });
        assertTrue(await(saved));
        Presentation reloaded = load(presentation.getPresentationId());
        assertEquals("Renamed", reloaded.getName());
        assertEquals("#3949ab", reloaded.getColorHex());
        assertEquals(7, reloaded.getBadge());

        File dir = pm.getPresentationDirFor(reloaded, false);
        assertTrue(dir.isDirectory());
        AtomicReference<Boolean> deleted = new AtomicReference<>();
        pm.deletePresentation(reloaded, new PresentationManager.FileOperationListener() {
            @Override
            public void onSuccess() {
                deleted.set(true);
            }

            @Override
            public void onError(PresentationException error) {
                deleted.set(false);
            }
        });
        assertTrue(await(deleted));
        assertFalse(dir.exists());
        assertEquals(0, pm.loadPresentations(PresenceMode.self).size());
    }
}
