package com.talmedex.lekcher.api.nearby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Draws a page of a presentation's PDF into a bitmap, at a size set by a PreviewMode.
 */
public class SlideRenderer {

    /** The height of a preview in dp; FULL fits the page to the screen's width instead. */
    public enum PreviewMode {
        PREVIEW_SMALL(72),
        PREVIEW_BROWSER_LIST(120),
        FULL(0);

        final int heightDp;

        PreviewMode(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    /** The size of a preview of a width x height page, keeping its proportions. */
    public static Size computePreviewSize(Context context, int width, int height, PreviewMode mode) {
        if (mode == PreviewMode.FULL) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Uses integer division. A 1080 px wide screen and a 612 x 792 page give 1080 x 1397.
            // Math.max keeps a very wide page at least 1 px high.
            return new Size(screenWidth, Math.max(1, screenWidth * height / width));
        }
        // At density 2.0, PREVIEW_SMALL is 144 px high, and a 612 x 792 page becomes 111 x 144.
        int previewHeight = Math.round(mode.heightDp * context.getResources().getDisplayMetrics().density);
        return new Size(Math.max(1, previewHeight * width / height), previewHeight);
    }

    /** Draws the 1-based page of the PDF resource on white. */
    public static Bitmap renderBitmap(Context context, ResourceUrn urn, int page, PreviewMode mode) throws IOException {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(urn.getFile(), ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(fd);
        try {
            // Pages are 1-based here but 0-based in PdfRenderer, hence page - 1 below.
            if (page < 1 || page > renderer.getPageCount()) {
                throw new IOException("No page " + page + " in " + urn.getFile());
            }
            PdfRenderer.Page pdfPage = renderer.openPage(page - 1);
            Size size = computePreviewSize(context, pdfPage.getWidth(), pdfPage.getHeight(), mode);
            Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
            // The page is drawn over this white, so it shows wherever the page has no background
            // of its own.
            bitmap.eraseColor(Color.WHITE);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfPage.close();
            return bitmap;
        } finally {
            // The renderer is closed whether the page was drawn or not.
            renderer.close();
        }
    }
}
