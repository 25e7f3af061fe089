/*
 * Builds viewer and details intents and shows dialog fragments. All viewer paths start from
 * viewerIntent, which sets the action, the presentation id and the mode. The attending, presenting
 * and viewing variants then add their own extras. The dialog helpers dismiss any dialog already
 * shown under the same tag before showing the new one. They do nothing when the activity is null
 * or finishing.
 */
package com.talmedex.lekcher.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.PresenceMode;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.browse.DetailsActivity;
import com.talmedex.lekcher.app.ui.render.IconChooserDialog;
import com.talmedex.lekcher.app.ui.render.ViewerActivity;

/**
 * Builds the intents that open the viewer and the details screen, and shows dialog fragments.
 * The viewer reads the extras "presentation_id", "presentation_name", "mode" (a
 * PresentationService.Mode name), "slideIndex" and "attendee"; its action is one of
 * PresentationService's actions.
 */
public class ActivityLauncher {

    /**
     * Column count handed to IconChooserDialog.newInstance for its grid.
     */
    private static final int ICON_CHOOSER_COLUMNS = 4;

    /**
     * The mode is stored as its name string, not as the enum, so the reader has to map it back
     * from the name. A null mode throws a NullPointerException at mode.name().
     */
    private static Intent viewerIntent(Context context, long presentationId, PresentationService.Mode mode,
            String action) {
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.setAction(action);
        intent.putExtra("presentation_id", presentationId);
        intent.putExtra("mode", mode.name());
        return intent;
    }

    public static Intent createAttendingIntent(Context context, long presentationId, Attendee attendee,
            String action) {
        Intent intent = viewerIntent(context, presentationId, PresentationService.Mode.ATTENDING, action);
        intent.putExtra("attendee", attendee);
        return intent;
    }

    public static Intent createPresentingIntent(Context context, long presentationId, String name,
            String action) {
        Intent intent = viewerIntent(context, presentationId, PresentationService.Mode.PRESENTING, action);
        intent.putExtra("presentation_name", name);
        return intent;
    }

    /** Opens a stored presentation read-only at the given slide: own ones or watched ones. */
    public static void startViewerAtSlide(Activity activity, long presentationId, PresenceMode origin,
            String name, int slideIndex) {
        // A watched origin opens VIEWING_WATCHED under watchAction. Any other origin, null
        // included, opens VIEWING under viewAction. For example, origin watched with slideIndex 5
        // gives an intent with mode "VIEWING_WATCHED", the watch action and slideIndex 5.
        boolean watched = origin == PresenceMode.watched;
        Intent intent = viewerIntent(activity, presentationId,
                watched ? PresentationService.Mode.VIEWING_WATCHED : PresentationService.Mode.VIEWING,
                watched ? PresentationService.watchAction : PresentationService.viewAction);
        intent.putExtra("presentation_name", name);
        intent.putExtra("slideIndex", slideIndex);
        activity.startActivity(intent);
    }

    public static void startAttendingViewer(Activity activity, long presentationId, Attendee attendee,
            String action) {
        activity.startActivity(createAttendingIntent(activity, presentationId, attendee, action));
    }

    public static void startPresentingViewer(FragmentActivity activity, long presentationId, String name) {
        // The presenting path always uses newAction; callers wanting another action build the
        // intent with createPresentingIntent instead.
        activity.startActivity(createPresentingIntent(activity, presentationId, name,
                PresentationService.newAction));
    }

    /** Opens the presentation's details; isNew tells that it was just created. */
    public static void startDetailsActivity(Context context, Presentation presentation, boolean isNew) {
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra("presentation_id", presentation.getPresentationId());
        intent.putExtra("presentation_name", presentation.getName());
        intent.putExtra("new_presentation", isNew);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as an application or service context. Without the flag, startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Shows the dialog in the given manager, in place of any dialog shown there under the tag. */
    public static void showDialogFragmentInManager(FragmentActivity activity, FragmentManager fm,
            DialogFragment dialog, String tag) {
        // Showing a dialog on a finishing activity is pointless, so the request is dropped. A null
        // activity is dropped the same way.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Fragment previous = fm.findFragmentByTag(tag);
        // The dismissal allows state loss, so it does not throw if the activity has already saved
        // its state. Because the new dialog is then shown under the same tag, at most one dialog
        // per tag is left visible from these helpers.
        if (previous instanceof DialogFragment) {
            ((DialogFragment) previous).dismissAllowingStateLoss();
        }
        dialog.show(fm, tag);
    }

    public static void showDialogFragment(FragmentActivity activity, DialogFragment dialog, String tag) {
        // The null check is needed here because getSupportFragmentManager is called before the
        // inner method's own check.
        if (activity != null) {
            showDialogFragmentInManager(activity, activity.getSupportFragmentManager(), dialog, tag);
        }
    }

    public static void showIconChooser(FragmentActivity activity, FragmentManager fm, int displayMode,
            int badge, String colorHex) {
        // The fixed tag "icon_chooser" makes a second call replace an open chooser instead of
        // stacking a second one.
        showDialogFragmentInManager(activity, fm,
                IconChooserDialog.newInstance(displayMode, ICON_CHOOSER_COLUMNS, badge, colorHex), "icon_chooser");
    }
}
