package com.talmedex.lekcher.api.nearby;

import android.os.Handler;
import android.os.Looper;

/**
 * A restartable timer on the main looper: runs a task once after a delay, or repeatedly.
 */
public class RetrievalTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick;
    private long delayMs;

    /** Runs the task after delayMs, and again every delayMs when repeat is set; replaces any earlier start. */
    public synchronized void start(long delayMs, boolean repeat, Runnable task) {
        // Only one task is ever pending, because the earlier one is removed first.
        cancel();
        this.delayMs = delayMs;
        tick = new Runnable() {
            @Override
            public void run() {
                // The next run is posted before the task runs. This way, a cancel or start from
                // inside the task removes it.
                if (repeat) handler.postDelayed(this, delayMs);
                task.run();
            }
        };
        handler.postDelayed(tick, delayMs);
    }

    public void startTimeout(int timeoutMs, Runnable onTimeout) {
        start(timeoutMs, false, onTimeout);
    }

    /** Starts the current delay again from now. */
    public synchronized void refresh() {
        // Does nothing before the first start.
        if (tick != null) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, delayMs);
        }
    }

    public synchronized void cancel() {
        if (tick != null) {
            handler.removeCallbacks(tick);
        }
    }
}
