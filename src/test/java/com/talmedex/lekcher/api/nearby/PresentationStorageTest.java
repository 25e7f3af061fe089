/*
 * Drives PresentationManager against Robolectric's file system. Each test imports a PDF that
 * PdfImports builds with pdfbox and hands to PdfPresentationLoader. It then loads the stored
 * presentation again by id, to check that names, slides, quizzes, style and metadata were
 * persisted. Asynchronous results land in AtomicReferences that PdfImports.await fills by idling
 * the main looper, so a test reads a result only after await returns. The list and count
 * assertions assume the test's own imports are the only stored presentations.
 */
package com.talmedex.lekcher.api.nearby;

import static com.talmedex.lekcher.api.nearby.PdfImports.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Presentations on the device through PresentationManager as the app calls it: import a PDF, list,
 * load, thumbnail, quizzes in the manifest, style, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentationStorageTest {

    /**
     * Robolectric's application; its cache folder receives the generated PDFs.
     */
    private Context context;
    private PresentationManager pm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The same manager the app calls; list, load, quiz, style and delete all go through it.
        pm = PresentationManager.getInstance();
    }

    /** Imports through PdfPresentationLoader; gives the Presentation or the PresentationException. */
    private Object importPdf(InputStream pdf, String name) throws InterruptedException {
        // Blocks in await until the loader's callback fires, so the caller gets either a
        // Presentation or a PresentationException and must cast to the one it expects.
        return await(PdfImports.startImport(context, pdf, name));
    }

    /**
     * Two blank pages give two slides, and the tests rely on slide 2 existing for quizzes and
     * thumbnails.
     */
    private Presentation importTwoPages() throws Exception {
        File pdf = PdfImports.writePdf(context, "two.pdf", document -> {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
        });
        return (Presentation) importPdf(new FileInputStream(pdf), "Lecture");
    }

    /**
     * Loads from storage by id instead of reusing the imported object, so the assertions see what
     * was persisted.
     */
    private Presentation load(long id) throws InterruptedException {
        return (Presentation) await(PdfImports.startLoad(id));
    }

    @Test
    public void importListLoadAndThumbnail() throws Exception {
        Presentation imported = importTwoPages();
        assertEquals(2, imported.getSlides().length);

        AtomicReference<List<TimeSource>> listed = new AtomicReference<>();
        // Nothing awaits this callback, because the next lines read listed directly, so the local
        // listing must deliver before listPresentations returns.
        pm.listPresentations(PresentationManager.ListCategory.local, new PresentationManager.EmptyListListener<TimeSource>() {
            @Override
            public void onLoaded(List<TimeSource> data) {
                listed.set(data);
            }
        });
        assertEquals(1, listed.get().size());
        // Listed items come back typed as TimeSource and are cast to Presentation to compare ids
        // with the import.
        assertEquals(imported.getPresentationId(), ((Presentation) listed.get().get(0)).getPresentationId());

        Presentation loaded = load(imported.getPresentationId());
        assertEquals("Lecture", loaded.getName());
        assertEquals(2, loaded.getSlideCount());
        // The loaded presentation refers to the stored PDF copy, which must exist as a regular
        // file.
        assertTrue(loaded.getResource().getFile().isFile());

        // 2 selects the second page; slide numbers here are one-based, as the quiz test below also
        // shows.
        Bitmap thumbnail = pm.renderThumbnail(loaded, 2, SlideRenderer.PreviewMode.PREVIEW_SMALL);
        assertNotNull(thumbnail);
        // A default PDPage is US Letter, taller than wide, so a portrait bitmap shows the page's
        // aspect ratio was kept.
        assertTrue(thumbnail.getHeight() > 0 && thumbnail.getWidth() < thumbnail.getHeight());
    }

    @Test
    public void quizQuestionsPersistInTheManifest() throws Exception {
        Presentation presentation = importTwoPages();
        // uniqueTimestamp supplies the question id that findQuestion looks up after the reload.
        Question question = new Question(Slide.uniqueTimestamp(), "Capital of France?", new QuizOption[]{
                new QuizOption(1, "Paris", true), new QuizOption(2, "Lyon", false)});
        // Slide number 2 is one-based: after the reload its state sits at getSlide(1), and
        // getSlide(0) has none.
        pm.addAnswersToSlide(presentation, 2, question);

        Presentation reloaded = load(presentation.getPresentationId());
        assertNull(reloaded.getSlide(0).getState());
        Slide quiz = reloaded.getSlide(1).getState();
        assertEquals(2, quiz.getSlideNumber());
        Question stored = quiz.findQuestion(question.getId());
        assertEquals("Capital of France?", stored.getText());
        assertTrue(stored.findOption(1).isCorrect());
        assertEquals(1, reloaded.getQuizzes().size());

        // Removing the only question on slide 2 clears that slide's state completely, as the fresh
        // load below checks.
        pm.removeAnswersFromSlide(reloaded, 2, stored);
        assertNull(load(presentation.getPresentationId()).getSlide(1).getState());
    }

    @Test
    public void damagedPdfGivesTheErrorCode() throws Exception {
        // Bytes that are not a PDF at all make the import fail, and the exact code expected for
        // that case is 119.
        Object result = importPdf(new ByteArrayInputStream("not a pdf".getBytes()), "Broken");
        assertEquals(119, ((PresentationException) result).getErrorCode());
        // A failed import must leave no stored presentation behind.
        assertEquals(0, pm.loadPresentations(PresenceMode.self).size());
    }

    @Test
    public void styleIsSavedAndDeleteRemovesTheFolder() throws Exception {
        Presentation presentation = importTwoPages();
        presentation.setName("Renamed");
        // getColorHex drops the alpha byte, so 0xff3949ab reads back as #3949ab.
        presentation.setColor(0xff3949ab);
        presentation.setBadge(7);
        AtomicReference<Boolean> saved = new AtomicReference<>();
        // true and false are both non-null, so on failure await returns at once and the assertion
        // fails, instead of waiting out the timeout.
        pm.saveStyleAsync(presentation, new PresentationManager.OperationCallback() {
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

        // The folder is taken before the delete so its absence can be checked afterwards.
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

    @Test
    public void documentLengthAboveTwoGigabytesIsKept() throws Exception {
        File pdf = PdfImports.writePdf(context, "large.pdf", document -> document.addPage(new PDPage()));
        ResourceMetadata metadata = new ResourceMetadata();
        metadata.name = "Recording";
        // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so the reload only matches if
        // the length is stored and read back as a long.
        metadata.length = 3_000_000_000L;
        // The metadata overload passes this declared length to the loader, not the small file's
        // real size.
        Presentation imported = (Presentation) await(PdfImports.startImport(context, new FileInputStream(pdf), metadata));
        assertEquals(3_000_000_000L, load(imported.getPresentationId()).getMetadata().length);
    }

    @Test
    public void aNewDrawingKeepsTheOthersAfterAnEarlierOneIsRemoved() throws Exception {
        Presentation presentation = importTwoPages();
        // Points nearby.rendezvous at a new temporary folder for this session; the finally block
        // clears the property again.
        System.setProperty("nearby.rendezvous", Files.createTempDirectory("rendezvous").toString());
        try {
            SessionResult ready = new SessionResult();
            // Opens a live session on the imported presentation; ready receives the Session once
            // its file is ready, or the error.
            pm.openPresentationAsync(presentation.getPresentationId(), "Lecture",
                    UserInfo.fromJson(new JSONObject().put("name", "Pat").put("uid", "pat")), ready, false, true, false, null);
            // Anything other than a Session, such as a PresentationException, fails here.
            assertTrue(LiveSessionTest.await("the session", ready) instanceof Session);
            SlideSet slide = pm.getSession().getPresentation().getSlide(0);
            ResourceUrn first = pm.uploadGraph(slide, "M 1 1".getBytes());
            ResourceUrn second = pm.uploadGraph(slide, "M 2 2".getBytes());
            ResourceUrn third = pm.uploadGraph(slide, "M 3 3".getBytes());
            // The first drawing is deleted as SlideRenderer reports it, then one more is drawn.
            pm.removeResource(first);
            // After the first drawing is removed, the new upload must join the two remaining
            // drawings without replacing either, so the expected ids are the second, third and
            // fourth.
            ResourceUrn fourth = pm.uploadGraph(slide, "M 4 4".getBytes());
            Set<Long> onSlide = new HashSet<>();
            // Compares resource ids as sets, so the order of the slide's items does not matter.
            for (ResourceUrn item : slide.getItems()) onSlide.add(item.getResourceId());
            Set<Long> expected = new HashSet<>();
            for (ResourceUrn item : new ResourceUrn[]{second, third, fourth}) expected.add(item.getResourceId());
            assertEquals(expected, onSlide);
        } finally {
            // Ends the session and pumps so its shutdown can run before the property is cleared.
            pm.terminate();
            LiveSessionTest.pump(300);
            System.clearProperty("nearby.rendezvous");
        }
    }
}
