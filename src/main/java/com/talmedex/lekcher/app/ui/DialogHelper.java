/*
 * Builds and shows AlertDialogs in one call and returns the dialog already shown, so the caller
 * can dismiss it later. Both short confirm variants delegate to the full showConfirmDialog with no
 * icon.
 */
package com.talmedex.lekcher.app.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

/**
 * Shows the app's simple alert dialogs: an error with one button, and a question with two.
 */
public class DialogHelper {

    public static AlertDialog showError(Context context, String title, String message, String button,
            boolean cancelable) {
        // A null listener means the button simply dismisses the dialog. When cancelable is false,
        // the back key and outside touches do not close it.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .setCancelable(cancelable)
                .show();
    }

    /** A question with a yes and a no button; iconRes 0 shows no icon. */
    public static AlertDialog showConfirmDialog(Context context, String title, int iconRes, String message,
            String yes, DialogInterface.OnClickListener onYes, String no, DialogInterface.OnClickListener onNo,
            boolean cancelable, @Nullable DialogInterface.OnCancelListener onCancel) {
        // onCancel fires only when the dialog is cancelled, for example by the back key when
        // cancelable is true, not when either button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, onYes)
                .setNegativeButton(no, onNo)
                .setCancelable(cancelable)
                .setOnCancelListener(onCancel);
        // Resource id 0 is never a valid resource, so 0 marks "no icon".
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        return builder.show();
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message,
            String yes, DialogInterface.OnClickListener onYes, String no, DialogInterface.OnClickListener onNo,
            boolean cancelable, @Nullable DialogInterface.OnCancelListener onCancel) {
        // Icon 0 here means the dialog is shown without an icon.
        return showConfirmDialog(context, title, 0, message, yes, onYes, no, onNo, cancelable, onCancel);
    }

    /** The same two-button question under the name the viewer uses. */
    public static AlertDialog showTwoButtonDialog(Context context, String title, String message,
            String first, DialogInterface.OnClickListener onFirst, String second,
            DialogInterface.OnClickListener onSecond, boolean cancelable,
            @Nullable DialogInterface.OnCancelListener onCancel) {
        // The first button becomes the positive button and the second the negative one, exactly as
        // in showConfirmDialog.
        return showConfirmDialog(context, title, 0, message, first, onFirst, second, onSecond, cancelable, onCancel);
    }
}
