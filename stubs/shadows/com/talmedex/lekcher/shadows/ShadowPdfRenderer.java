// Stand-in for the system's PdfRenderer under Robolectric (no pdfium here): pdfbox-android reads and draws the pages.
package com.talmedex.lekcher.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileInputStream;
import java.io.IOException;

/** Registered for every run in robolectric.properties, with its ShadowPage. */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        this.input = input;
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * The system's renderer throws while another page is still open; this one opens any number at
     * once.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPage shadow = Shadow.extract(page);
        shadow.document = document;
        shadow.index = index;
        shadow.mediaBox = document.getPage(index).getMediaBox();
        return page;
    }

    /** Closes the document and, as the system's renderer does, the file descriptor it was given. */
    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private PDDocument document;
        private int index;
        private PDRectangle mediaBox;

        @Implementation
        protected int getIndex() {
            return index;
        }

        /** In points, from the page's MediaBox. */
        @Implementation
        protected int getWidth() {
            return (int) mediaBox.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) mediaBox.getHeight();
        }

        /**
         * Draws the page into the bitmap through the transform from page points to pixels; without
         * one, the page fills the clip, or the whole bitmap.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
                throws IOException {
            // renderMode is ignored here, while the system's renderer rejects modes other than
            // display or print, and bitmaps that are not ARGB_8888.
            Matrix matrix = new Matrix();
            if (transform != null) {
                matrix.set(transform);
            } else {
                Rect target = destClip != null ? destClip
                        : new Rect(0, 0, destination.getWidth(), destination.getHeight());
                matrix.setRectToRect(new RectF(0, 0, getWidth(), getHeight()), new RectF(target),
                        Matrix.ScaleToFit.FILL);
            }
            float scale = Math.max(matrix.mapRadius(1f), 0.01f);
            Bitmap image = new PDFRenderer(document).renderImage(index, scale);
            matrix.preScale(1 / scale, 1 / scale);
            Canvas canvas = new Canvas(destination);
            if (destClip != null) {
                canvas.clipRect(destClip);
            }
            canvas.drawBitmap(image, matrix, null);
        }

        @Implementation
        protected void close() {
        }
    }
}
