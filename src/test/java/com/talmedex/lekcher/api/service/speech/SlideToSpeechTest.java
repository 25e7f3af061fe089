/*
 * Runs SlideToSpeech from the app's PresentationManager against Robolectric's TextToSpeech shadow,
 * using a PDF built with pdfbox so the text to be spoken is known. A listener set in setUp records
 * every status and the last request, and the tests compare that status sequence and the shadow's
 * spoken text with what they expect. The engine is not initialised automatically here. Each test
 * starts a request, calls initEngine to fire onInit with SUCCESS, then uses waitFor to idle the
 * main looper until the expected state arrives.
 */
package com.talmedex.lekcher.api.service.speech;

import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.SpeechStatus.ERROR;
import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.SpeechStatus.FINISHED;
import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.SpeechStatus.PREPARING;
import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.SpeechStatus.STARTED;
import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.SpeechStatus.TEXT_STRIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talmedex.lekcher.api.nearby.PdfImports;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.api.nearby.Slide;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Reading a slide or a question aloud through SlideToSpeech as ViewerActivity calls it: a
 * presentation imported from a PDF whose pages hold known text, spoken through Robolectric's
 * TextToSpeech.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideToSpeechTest {

    private SlideToSpeech speech;
    private FragmentActivity activity;
    private Fragment fragment;
    /**
     * Statuses in the order the listener received them; a test clears the list between requests to
     * check each request's sequence on its own.
     */
    private final List<SlideToSpeech.SpeechStatus> states = new ArrayList<>();
    /**
     * The request behind the most recent status, used to compare ids and to read the error.
     */
    private SlideToSpeech.SpeechRequest lastRequest;

    @Before
    public void setUp() {
        // The manager's SlideToSpeech; every test sets its recording listener on it before
        // starting a request.
        speech = PresentationManager.getInstance().getSlideToSpeech();
        speech.setListener((request, status) -> {
            lastRequest = request;
            states.add(status);
        });
        // A started activity with an attached fragment, since startSlide and startQuestion take
        // both.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "viewer").commitNow();
        // Registers LocaleHelper's locale as an available language in the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(LocaleHelper.getLocale());
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
     * round; a timeout does not fail here but leaves it to the assertions.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The last idle runs any callbacks posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Imports a two-page PDF: page 1 holds one line, page 2 two lines of one paragraph. */
    private Presentation importPresentation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Text starts at (72, 700) and each newLine moves down by the 18-point leading, so page
        // 2's two lines form one block of text.
        File pdf = PdfImports.writePdf(context, "spoken.pdf", document -> {
            for (String[] lines : new String[][]{{"Welcome to anatomy"}, {"The heart has four chambers", "and two valves"}}) {
                PDPage page = new PDPage();
                document.addPage(page);
                PDPageContentStream content = new PDPageContentStream(document, page);
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 14);
                content.setLeading(18);
                content.newLineAtOffset(72, 700);
                for (String line : lines) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
                content.close();
            }
        });
        AtomicReference<Object> result = PdfImports.startImport(context, new FileInputStream(pdf), "Anatomy");
        // Uses the local waitFor instead of PdfImports.await, so a timed-out import returns null
        // rather than failing an assertion.
        waitFor(() -> result.get() != null);
        return (Presentation) result.get();
    }

    /** The engine's first start: Robolectric's TextToSpeech leaves onInit to the test. */
    private ShadowTextToSpeech initEngine() {
        // The shadow only has an instance once a start request has created the engine, so this
        // must run after startSlide or startQuestion.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        // Firing onInit by hand is what lets the pending request go on to speaking.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts);
    }

    private static Question question() {
        return new Question(Slide.uniqueTimestamp(), "Which chamber pumps to the body?", new QuizOption[]{
                new QuizOption(1, "Left ventricle", true), new QuizOption(2, "Right atrium", false)});
    }

    @Test
    public void readsTheCurrentSlideThenAQuestion() throws Exception {
        Presentation presentation = importPresentation();
        // getSlides()[1] is the second page, holding the two-line paragraph; the returned id is
        // the one reported with every status of this request.
        String id = speech.startSlide(presentation.getSlides()[1], activity, fragment, SlideToSpeech.TextMode.RAW_TEXT);
        assertNotNull(id);
        ShadowTextToSpeech tts = initEngine();
        waitFor(() -> states.contains(FINISHED));
        // RAW_TEXT speaks the extracted text as one utterance with its CRLF line ends kept, one
        // after each line.
        assertEquals(Arrays.asList("The heart has four chambers\r\nand two valves\r\n"), tts.getSpokenTextList());
        assertEquals(Arrays.asList(PREPARING, TEXT_STRIP, STARTED, FINISHED), states);
        assertEquals(id, lastRequest.id);

        states.clear();
        Question question = question();
        // The engine is already initialised, so the question runs without another onInit, and its
        // spoken text is the question's display text.
        speech.startQuestion(question, activity, fragment, SlideToSpeech.TextMode.RAW_TEXT);
        waitFor(() -> states.contains(FINISHED));
        assertEquals(question.buildDisplayText(), tts.getLastSpokenText());
        assertEquals(Arrays.asList(PREPARING, TEXT_STRIP, STARTED, FINISHED), states);
    }

    @Test
    public void stopBeforeTheTextIsReadyEndsItUnspoken() throws Exception {
        Presentation presentation = importPresentation();
        String id = speech.startSlide(presentation.getSlides()[0], activity, fragment, SlideToSpeech.TextMode.RAW_TEXT);
        ShadowTextToSpeech tts = initEngine();
        // stop comes before the slide's text is prepared, so that slide must never reach the
        // engine.
        speech.stop(id);
        // The viewer's next request: its text comes after the stopped slide's on the one worker.
        Question question = question();
        speech.startQuestion(question, activity, fragment, SlideToSpeech.TextMode.RAW_TEXT);
        waitFor(() -> tts.getLastSpokenText() != null);
        // The spoken list holds only the question, showing that the stopped slide produced no
        // utterance.
        assertEquals(Arrays.asList(question.buildDisplayText()), tts.getSpokenTextList());
    }

    @Test
    public void translatedModeReportsWhatTheStandInCannotDo() throws Exception {
        Presentation presentation = importPresentation();
        // TRANSLATED_TEXT needs the source language to be determined; here that fails, and the
        // request ends in ERROR.
        speech.startSlide(presentation.getSlides()[0], activity, fragment, SlideToSpeech.TextMode.TRANSLATED_TEXT);
        ShadowTextToSpeech tts = initEngine();
        waitFor(() -> states.contains(ERROR));
        assertEquals("Could not determine source language", lastRequest.error.getMessage());
        assertEquals(ERROR, states.get(states.size() - 1));
        // When the language cannot be determined, nothing is spoken.
        assertEquals(0, tts.getSpokenTextList().size());
    }
}
