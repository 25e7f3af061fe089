/*
 * Shared helpers for the quiz UI tests. They build a two-page PDF, import or reload it through
 * PdfImports, and wait for the asynchronous result by polling an AtomicReference while settling
 * the main looper. click asserts that the view exists, clicks it and idles, so callers can read
 * the screen right after.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.talmedex.lekcher.api.nearby.PdfImports;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** A stored two-page presentation for the quiz screens, and waits on the main looper. */
class QuizTestData {

    /**
     * Runs the main-looper tasks due within the next 50 ms of Robolectric's clock; every click and
     * wait goes through here.
     */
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
        // Up to 1000 rounds of idle plus a 10 ms sleep (about 10 seconds); if the result is still
        // null, the test fails with "no callback".
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback", result.get());
        return result.get();
    }

    static Presentation importTwoPages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two 120 by 160 pages, so the presentation has two slides, at indices 0 and 1.
        File pdf = PdfImports.writePdf(context, "two.pdf", document -> {
            document.addPage(new PDPage(new PDRectangle(120, 160)));
            document.addPage(new PDPage(new PDRectangle(120, 160)));
        });
        AtomicReference<Object> result = PdfImports.startImport(context, new FileInputStream(pdf), "Lecture");
        return (Presentation) await(result);
    }

    static Presentation load(long id) throws InterruptedException {
        AtomicReference<Object> result = PdfImports.startLoad(id);
        return (Presentation) await(result);
    }
}
