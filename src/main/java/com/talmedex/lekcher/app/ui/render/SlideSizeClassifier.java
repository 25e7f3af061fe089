/*
 * Sorts a presentation by its zipped size into three buckets. It works either on the calling
 * thread or on a new thread, and the async result can be posted to an activity's main looper.
 */
package com.talmedex.lekcher.app.ui.render;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationManager;

public class SlideSizeClassifier {

    /**
     * Returns 0 up to 200 KB, 1 up to 2 MB and 2 above, with inclusive bounds: 204800 bytes gives
     * 0 and 204801 gives 1. Any exception from getZippedSize gives -1.
     */
    public static int classifySize(Presentation presentationInfo) {
        PresentationManager presentationManager = PresentationManager.getInstance();
        int size;
        try {
            size = presentationManager.getZippedSize(presentationInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // 200 KB
        if (size <= 204800) {
            return 0;
        // 2 MB
        } else if (size <= 2097152) {
            return 1;
        } else {
            return 2;
        }
    }

    public static void classifySizeAsync(final Presentation presentationInfo, final SizeCallback callback,
                                         @Nullable final Activity activity) {
        // With no callback there is nobody to report to, so no thread is started.
        if (callback == null)
            return;

        new Thread() {
            @Override
            public void run() {
                int size = classifySize(presentationInfo);
                // Without an activity the callback runs on the worker thread, so a caller that
                // touches views must pass one.
                if (activity != null)
                    new Handler(activity.getMainLooper()).post(() -> {
                        callback.onSizeClassified(size);
                    });
                else
                    callback.onSizeClassified(size);
            }
        }.start();
    }

    public interface SizeCallback {
        void onSizeClassified(int size);
    }

}
