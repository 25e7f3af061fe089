package common.core.logging.android.util;

import android.util.Log;

/**
 * Replacement for an outside logging helper that no registry serves. Only the members the app calls.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
