/*
 * Shows the list of local presentations and lets the user create new ones from a chosen PDF. When
 * the user is signed out, the content is swapped for a sign-in panel; when signed in, a bundled
 * demo PDF is imported once and the list is searched again. The create button toggles an animated
 * menu. Picking a file goes through the activity's chooser and then a PdfPresentationLoader, whose
 * progress overlay can cancel it, and a loaded result opens the details screen. Row actions open
 * the presenting viewer or confirm a delete, and LocalListCallbacks starts a chain of hints after
 * each finished search.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.database.UserData;
import com.talmedex.lekcher.api.nearby.AuthenticationManager;
import com.talmedex.lekcher.api.nearby.PdfPresentationLoader;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.ResourceMetadata;
import com.talmedex.lekcher.app.SearchEngine;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.ui.ActivityLauncher;
import com.talmedex.lekcher.app.ui.DialogHelper;
import com.talmedex.lekcher.app.ui.GoogleDriveBaseActivity;
import com.talmedex.lekcher.app.ui.PdfSource;
import com.talmedex.lekcher.app.ui.browse.items.BrowseItem;
import com.talmedex.lekcher.app.ui.browse.items.SimpleEmptyView;
import com.talmedex.lekcher.app.ui.hint.HintChannel;
import com.talmedex.lekcher.app.ui.hint.HintChannels;
import com.talmedex.lekcher.app.ui.hint.HintSequence;
import com.talmedex.lekcher.app.ui.widgets.PresentationGeneratorProgress;
import com.talmedex.lekcher.app.ui.widgets.ProgressView;
import com.talmedex.libs.ui.utils.UiUtils;

import java.io.IOException;
import java.io.InputStream;

public class LocalListFragment extends BaseListFragment<Presentation> {
    /**
     * Overlay shown while opening or importing; it is created in onCreateView, so showProgress and
     * dismissGenerator rely on the view having been built.
     */
    private PresentationGeneratorProgress generatorProgress;
    private View rootView;
    private View storageButtonContainer;
    private View gdocsButtonContainer;
    private View optionsMenuScreen;
    /**
     * Gap in pixels, from 20 dp, used to space the menu buttons when they slide up.
     */
    private int offset;
    private TextView createText;
    private CardView createButton;
    private ImageView plusSignImage;

    /**
     * Opens the asset and starts the loader on a new thread. An exception thrown here is printed
     * and swallowed, and in that case this method never reaches the callback.
     */
    private void loadDemoPresentation(final Context context, PdfPresentationLoader.LoadCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream is = context.getAssets().open("demo_en_us.pdf");
                    ResourceMetadata metadata = new ResourceMetadata();
                    metadata.name = context.getString(R.string.demo_presentation_name);
                    metadata.backup = false;
                    PdfSource pdf = new PdfSource(is, metadata);
                    PdfPresentationLoader loader = new PdfPresentationLoader();
                    // The captured context, which stays usable if the fragment detaches while the
                    // thread runs.
                    loader.load(context, pdf, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void createDemoPresentationIfNeeded() {
        // The flag is written before the load starts, so a demo whose load fails is not tried
        // again on later resumes.
        if(!AppPreferences.isDemoPresentationCreated()) {
            AppPreferences.setDemoPresentationCreated(true);
            loadDemoPresentation(getContext(), new PdfPresentationLoader.LoadCallback() {
                @Override
                public void onError(PresentationException error) {
                    error.printStackTrace();
                }

                @Override
                public void onLoaded(Presentation newPresentation) {
                    // On success the list is searched again so that the new demo entry appears; a
                    // detached list finds it when it starts again.
                    if(isAdded()) {
                        search();
                    }
                }
            });
        }
    }

    private void dismissGenerator() {
        generatorProgress.dismiss();
    }

    private void onSignInClick(View v) {
        // Sign-in belongs to the host activity; when the fragment is detached, the tap is dropped.
        ListActivity activity = (ListActivity)getActivity();
        if(activity != null) {
            activity.startSignIn();
        }
    }

    private void onCreateClick(View v) {
        toggleCreateMenu();
    }

    /**
     * Shows the opening progress first, then asks the activity to pick a file from a background
     * thread. If the activity is gone, the progress stays up until the fragment pauses; if no file
     * is picked, it goes away.
     */
    private void onChooseFileClick(View v) {
        showProgress(R.string.ind_progress_opening);
        new Thread() {
            @Override
            public void run() {
                ListActivity activity = (ListActivity)getActivity();
                if(activity != null) {
                    // chooseFile is entered from this worker thread; both callbacks post back to
                    // rootView so that the UI work runs on the main thread.
                    activity.chooseFile(new GoogleDriveBaseActivity.FileCallback() {
                        private void openSource(PdfSource source) {
                            createFromSource(source);
                        }
                        @Override
                        public void onSourceReady(PdfSource source) {
                            // If the thread delivering the source is interrupted, the source is
                            // dropped and the overlay is left as it is.
                            if(Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            rootView.post(() -> openSource(source));
                        }

                        @Override
                        public void onFailure(Exception error) {
                            // No file came back (the picker was cancelled): the overlay goes away.
                            // A chosen file that could not be read also says why.
                            rootView.post(() -> {
                                dismissGenerator();
                                // Only IO and security failures get a dialog, and only while the
                                // fragment still has a context; any other error just closes the
                                // overlay.
                                if((error instanceof IOException || error instanceof SecurityException) && getContext() != null) {
                                    DialogHelper.showError(getContext(), getString(R.string.create_presentation_alert_error_title), error.getMessage(), getString(R.string.generic_label_done), true);
                                }
                            });
                        }
                    });
                }
            }
        }.start();
    }

    private void openItem(BrowseItem item) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // The holder's item must be a Presentation; its id and name are all the viewer
            // receives.
            Presentation presentation = (Presentation) item.getItem();
            ActivityLauncher.startPresentingViewer(activity, presentation.getPresentationId(), presentation.getName());
        }
    }

    private void openPresentation(Presentation presentation) {
        Context context = getContext();
        // An import that ends after the list was left opens nothing; the list shows it on return.
        if(context == null) {
            return;
        }
        ActivityLauncher.startDetailsActivity(context, presentation, true);
    }

    private void createFromSource(final PdfSource source) {
        // The feedback progress is given a total of 100 before loading; this display is hidden
        // again only on the error path.
        final View feedbackDisplay = rootView.findViewById(R.id.creation_feedback_display);
        ((ProgressView)rootView.findViewById(R.id.creation_feedback_progress)).setTotal(100);
        // Closing the menu first leaves only the overlay on screen while the file loads.
        setCreateMenuOpen(false);
        // A fresh loader is made for each import, so the overlay's action cancels only this load.
        final PdfPresentationLoader loader = new PdfPresentationLoader();
        showProgress(R.string.ind_progress_opening);
        generatorProgress.setActionListener((View v) -> loader.cancel());
        loader.load(getContext(), source, new PdfPresentationLoader.LoadCallback() {
            @Override
            public void onLoaded(Presentation presentation) {
                // Success closes the overlay and then opens the details screen, in that order;
                // openPresentation checks for a missing context itself.
                dismissGenerator();
                openPresentation(presentation);
            }

            @Override
            public void onError(PresentationException error) {
                // When the fragment is no longer attached, no dialog is shown and neither the
                // overlay nor the feedback display is hidden here.
                if(!isAdded() || getContext() == null || isDetached() || isRemoving()) {
                    Log.d("LocalListFragment", "Exiting due to fragment's detached state" );
                    return;
                }

                DialogHelper.showError(getContext(), getString(R.string.create_presentation_alert_error_title), error.getMessage(), getString(R.string.generic_label_done), true);
                feedbackDisplay.setVisibility(View.GONE);
                dismissGenerator();
            }
        });
    }

    /**
     * Opening shows the cover, fades in both buttons and the menu screen, and slides the buttons
     * up; closing reverses this. In both cases op is the last animator and is started at the end:
     * the plus sign turns to 45 degrees on open, and on close the menu screen fades out and then
     * becomes GONE.
     */
    private void setCreateMenuOpen(boolean open) {
        ObjectAnimator op;
        if(open) {
            // The no-op listener makes the cover clickable, so taps on it land there and not on
            // the list below.
            setCoverVisible(true, (View v) -> {});
            ObjectAnimator.ofFloat(gdocsButtonContainer, "alpha", 1f).setDuration(50).start();
            ObjectAnimator.ofFloat(storageButtonContainer, "alpha", 1f).setDuration(50).start();
            optionsMenuScreen.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(optionsMenuScreen, "alpha", 1f).start();
            ObjectAnimator.ofFloat(gdocsButtonContainer, "translationY", -offset).start();
            // The storage button rises above the gdocs button. With offset 60 px and a gdocs
            // container 150 px tall, gdocs moves to -60 and storage moves to -270.
            ObjectAnimator.ofFloat(storageButtonContainer, "translationY", -(gdocsButtonContainer.getHeight() + offset * 2)).start();
            op = ObjectAnimator.ofFloat(plusSignImage, "rotation", 45f);
            createText.setTextColor(getResources().getColor(R.color.colorControlNormal));
            createText.setText(getResources().getText(R.string.create_presentation_text_cancel));
            createButton.setCardBackgroundColor(Color.WHITE);
            plusSignImage.setColorFilter(getResources().getColor(R.color.colorControlNormal), PorterDuff.Mode.SRC_IN);
        } else {
            setCoverVisible(false, null);
            ObjectAnimator.ofFloat(gdocsButtonContainer, "translationY", 0).setDuration(50).start();
            ObjectAnimator.ofFloat(storageButtonContainer, "translationY",0).setDuration(50).start();
            ObjectAnimator.ofFloat(plusSignImage, "rotation", 0f).start();
            plusSignImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            createText.setTextColor(Color.WHITE);
            createText.setText(getResources().getText(R.string.create_presentation_text_create));
            createButton.setCardBackgroundColor(getResources().getColor(R.color.colorControlActivated));
            AnimatorSet set = new AnimatorSet();
            // Both buttons fade out together while the menu screen fades out through op.
            set.play(ObjectAnimator.ofFloat(gdocsButtonContainer, "alpha", 0f)).with(ObjectAnimator.ofFloat(storageButtonContainer, "alpha", 0f));
            set.start();
            op = ObjectAnimator.ofFloat(optionsMenuScreen, "alpha", 0f);
            // GONE is set only after the fade ends, so the screen stays visible while it fades.
            op.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    optionsMenuScreen.setVisibility(View.GONE);
                }
            });
        }
        op.start();
    }

    private void setCoverVisible(boolean visible, View.OnClickListener listener) {
        View cover = rootView.findViewById(R.id.cover_view);
        cover.setOnClickListener(listener);
        // show or hide runs only when the visibility would actually change, so repeated calls do
        // not start it again.
        if(visible && cover.getVisibility() != View.VISIBLE) {
            UiUtils.show(cover);
        } else if(!visible && cover.getVisibility() == View.VISIBLE) {
            UiUtils.hide(cover);
        }
    }

    private void showProgress(@StringRes int text) {
        generatorProgress.show(getString(text));
    }

    private void toggleCreateMenu() {
        // The menu is closed while the buttons sit at their resting position
        float y = gdocsButtonContainer.getTranslationY();
        // During the 50 ms close slide y is not yet 0, so a tap in that window closes the menu
        // again instead of opening it.
        setCreateMenuOpen(y == 0);
    }

    void refreshAuthState() {
        View authContainer = rootView.findViewById(R.id.local_list_auth_container);
        View contentContainer = rootView.findViewById(R.id.local_list_content_container);
        // Signed out hides the list, shows the sign-in panel and closes the create menu; signed in
        // restores the list and may import the demo.
        if(!AuthenticationManager.getCurrent().isSignedIn()) {
            contentContainer.setVisibility(View.GONE);
            authContainer.setVisibility(View.VISIBLE);
            setCreateMenuOpen(false);
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            authContainer.setVisibility(View.GONE);
            createDemoPresentationIfNeeded();
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_local_list;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class gives no view, every lookup below is skipped and null is returned.
        if(rootView == null)
            return null;
        createText = rootView.findViewById(R.id.create_presentation_text);
        createButton = rootView.findViewById(R.id.create_presentation_button);
        plusSignImage = rootView.findViewById(R.id.plus_sign_image);
        optionsMenuScreen = rootView.findViewById(R.id.creation_options_menu_screen);
        // Starts INVISIBLE; setCreateMenuOpen makes it VISIBLE on open and GONE after the close
        // fade.
        optionsMenuScreen.setVisibility(View.INVISIBLE);
        gdocsButtonContainer = rootView.findViewById(R.id.create_from_gdocs_button_container);
        storageButtonContainer = rootView.findViewById(R.id.create_from_storage_button_container);
        offset = UiUtils.dpToPx(inflater.getContext(), 20);
        // The overlay is attached to rootView, so the root layout must be a ViewGroup.
        generatorProgress = new PresentationGeneratorProgress(inflater.getContext(), (ViewGroup) rootView);
        rootView.findViewById(R.id.local_list_sign_in_button).setOnClickListener((View v) -> onSignInClick(v));
        rootView.findViewById(R.id.nav_create_button).setOnClickListener((View v) -> onCreateClick(v));
        rootView.findViewById(R.id.choose_file_create_button).setOnClickListener((View v) -> onChooseFileClick(v));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen removes the overlay; a load in progress is not cancelled by this
        // call.
        dismissGenerator();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auth state is checked again on each resume, so a sign-in done elsewhere updates the
        // panel when the user returns.
        refreshAuthState();
    }

    @Override
    PresentationManager.ListCategory getListType() {
        return PresentationManager.ListCategory.local;
    }

    @Override
    @Nullable
    ListCallbacks<Presentation> createCallbacks() {
        return new LocalListCallbacks();
    }

    @Override
    public void onItemClick(int action, BrowseItem item) {
        // Action 13 comes from the present button in LocalItemViewHolder. Both 13 and 14 open
        // the presenting viewer; 15 (a long press) asks to delete it.
        if(action == 13 || action == 14) {
            openItem(item);
        } else if(action == 15) {
            confirmDelete((Presentation) item.getItem());
        }
    }

    private void confirmDelete(Presentation presentation) {
        // requireContext throws if the fragment is detached when the dialog is built. On success
        // the list is searched again so the deleted row goes away; on failure the error message is
        // shown.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_presentation_title)
                .setMessage(getString(R.string.delete_presentation_message, presentation.getName()))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete_presentation_confirm, (dialog, which) ->
                        PresentationManager.getInstance().deletePresentation(presentation, new PresentationManager.FileOperationListener() {
                            @Override
                            public void onSuccess() {
                                search();
                            }

                            @Override
                            public void onError(PresentationException error) {
                                DialogHelper.showError(getContext(), getString(R.string.problemTitle), error.getMessage(), getString(R.string.generic_label_done), true);
                            }
                        }))
                .show();
    }

    public class LocalListCallbacks extends ListCallbacks<Presentation> {
        /**
         * Chains the welcome, new and demo hints. The demo hint targets the gallery of the given
         * holder, so the holder must be a LocalItemViewHolder.
         */
        private void showHints(RecyclerView.ViewHolder holder, int delay, boolean isOver) {
            Activity a = getActivity();
            if(a == null) {
                return;
            }
            // The cast fails for any other holder type; showFirstItemHints passes the first
            // visible holder, so the list must hold LocalItemViewHolder rows.
            LocalItemViewHolder pvh = (LocalItemViewHolder) holder;
            AuthenticationManager auth = AuthenticationManager.getCurrent();
            View v = a.getWindow().getDecorView();
            // The welcome hint comes first, then the hint on the create button, then the hint on
            // the row's gallery; setFirstDelay delays the start of the chain.
            HintSequence seq = HintChannels.showWithOptions(a, "welcome_hint_channel", v, null, isOver)
                .add(HintChannels.getChannel("welcome_new_hint_channel")
                .setView(v)
                .setTargetViewId(R.id.nav_create_button))
                .add(HintChannels.getChannel("welcome_demo_hint_channel")
                .setView(v)
                .setTargetView(pvh.getGallery()))
                .setFirstDelay(delay);
            // When the user is signed in and has a stored profile, the welcome title becomes the
            // title string, a space and the user's name; otherwise the channel keeps its own
            // title.
            if(auth.isSignedIn()) {
                UserData user = auth.loadProfile();
                if(user != null) {
                    String welcome = getString(R.string.hint_welcome_title) + " " + user.name;
                    HintChannel channel = seq.find("welcome_hint_channel");
                    if(channel != null) {
                        channel.setTitleText(welcome);
                    }
                }
            }
            seq.start();
        }

        private void showFirstItemHints() {
            // An empty list has no first holder, so no hints are started.
            RecyclerView.ViewHolder holder = getFirstVisibleViewHolder();
            if(holder != null) {
                showHints(holder, 0, false);
            }
        }

        private void postFirstItemHints() {
            // Posted so that the lookup runs after the current work on the main thread, when the
            // finished results may already be laid out.
            recyclerView.post(() -> showFirstItemHints());
        }

        @Override
        public SimpleEmptyView.EmptyViewState createEmptyView(SimpleEmptyView simpleEmptyView) {
            SimpleEmptyView.EmptyViewState state = new SimpleEmptyView.EmptyViewState();
            state.iconRes = R.drawable.empty_state_no_presentations;
            state.message = getString(R.string.empty_presentation_list);
            return state;
        }

        @Override
        public void onResume() {

        }

        @Override
        public void onDataChanged(SearchEngine<Presentation> engine, PresentationException error) {

        }

        @Override
        public void onStateChanged(SearchEngine<Presentation> engine, SearchEngine.EngineEvent event) {
            // Every finished search, including those after a demo import or a delete, asks for the
            // hint chain; other events are ignored.
            if(event == SearchEngine.EngineEvent.finished) {
                postFirstItemHints();
            }
        }
    }
}
