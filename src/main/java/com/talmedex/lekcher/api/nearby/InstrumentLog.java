/*
 * Writes a debug log line naming a caller's file, its method and the current time, controlled by
 * one global enabled switch.
 */
package com.talmedex.lekcher.api.nearby;

import android.util.Log;

import java.util.Date;

public class InstrumentLog {
    public static boolean enabled = true;

    public static void logCall(StackTraceElement caller) {
        if (enabled) {
            // A null frame is ignored.
            if (caller == null) {
                return;
            }

            Log.d("Instrument", "instrument::call " + caller.getFileName() + "->" + caller.getMethodName() + " on " + (new Date()).toString());
        }

    }
}
