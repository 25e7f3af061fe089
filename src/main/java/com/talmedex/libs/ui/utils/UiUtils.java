/*
 * Static helpers: a shared cached thread pool for background work, a handler on the main looper
 * for posting, and small conversions for dp, visibility, colour filters and elapsed time.
 */
package com.talmedex.libs.ui.utils;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small helpers for threads, views and sizes.
 */
public class UiUtils {

    public static final Typeface titleTypeface = Typeface.DEFAULT_BOLD;

    /**
     * Bound to the main looper when the class loads, so post and postDelayed work from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts new threads as tasks arrive and reuses idle ones.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    /** Runs the task on a background thread. */
    public static void runAsync(Runnable task) {
        background.execute(task);
    }

    /** Posts the task to the main thread. */
    public static void post(Runnable task) {
        mainHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    /** Runs the task on the main thread: at once when already there, else posted. */
    public static void runOnUiThread(Runnable task) {
        // On the main thread the task runs before this method returns; on any other thread it runs
        // later, in queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            post(task);
        }
    }

    public static void runOnUi(Runnable task) {
        runOnUiThread(task);
    }

    public static int getDensity(Context context) {
        // Rounds the density and never returns less than 1; 1.5 gives 2 and 0.75 gives 1.
        return Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    public static int dpToPx(Context context, int dp) {
        // For example, 24 dp at density 2.625 gives 63 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void makeVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static ColorFilter colorFilterFor(int color) {
        // SRC_ATOP paints the colour only over the drawable's opaque pixels, keeping its alpha.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /** Milliseconds as "m:ss". */
    public static String formatElapsed(long millis) {
        // Truncates to whole seconds, and minutes are not capped at 60: 3 723 000 ms gives
        // "62:03". Locale.US keeps the digits ASCII.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
