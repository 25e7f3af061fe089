package com.talmedex.lekcher.app.ui.snackbar;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

/**
 * Builds the app's snackbars; the caller shows the one returned.
 */
public class SnackbarHelper {

    /**
     * An action is added only when both its label (actionText, 0 for none) and its listener are
     * given; callback, when given, hears the snackbar being shown and dismissed.
     */
    public static Snackbar showSnackbarWithAction(View anchor, String message, int duration,
            @StringRes int actionText, @Nullable View.OnClickListener action,
            @Nullable Snackbar.Callback callback) {
        Snackbar snackbar = Snackbar.make(anchor, message, duration);
        if (actionText != 0 && action != null) {
            // With actionText 0 or no listener, the snackbar has no action button at all.
            snackbar.setAction(actionText, action);
        }
        if (callback != null) {
            // The callback is added rather than set, so callbacks the caller adds later are kept
            // too.
            snackbar.addCallback(callback);
        }
        return snackbar;
    }
}
