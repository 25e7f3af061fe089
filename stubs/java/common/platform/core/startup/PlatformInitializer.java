package common.platform.core.startup;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * Replacement for the shared platform library's start-up hook, which no registry serves: it
 * prepares the PDF engine (pdfbox-android's fonts and resources) once for the application.
 */
public class PlatformInitializer {

    private static boolean initialized;

    public static synchronized void init(Context context) {
        if (!initialized) {
            PDFBoxResourceLoader.init(context.getApplicationContext());
            initialized = true;
        }
    }
}
