/*
 * Loads the presentation by its id through PresentationManager, then moves to the main thread to
 * set the title, fill the slide gallery and enable the sessions button. A failed load closes the
 * screen. A tap on a slide builds a QuizItem on the base activity and swaps in the editor
 * fragment. The back stack listener redraws the gallery when that fragment is popped. Both
 * sessions buttons push a SessionListFragment, keyed either by the signed-in user's uid and this
 * presentation or by the stored attendee email.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.os.Bundle;
import android.view.View;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.AuthenticationManager;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationCallback;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.UserInfo;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.ui.preview.SlidesThumbGalleryView;
import com.talmedex.lekcher.app.ui.render.ListItem;
import com.talmedex.lekcher.app.ui.tests.quiz.QuizEditorFragment;
import com.talmedex.lekcher.app.ui.tests.quiz.QuizItem;
import com.talmedex.lekcher.app.ui.tests.quiz.QuizBaseActivity;
import com.talmedex.lekcher.app.ui.tests.quiz.SessionListFragment;

/**
 * The screen of one stored presentation (extra "presentation_id"): its slides, each with the
 * button that opens the quiz editor for that slide, its past quiz sessions and, when this device
 * keeps an attendee email, that attendee's sessions. The quiz handlers are QuizBaseActivity's.
 */
public class DetailsActivity extends QuizBaseActivity {
    /**
     * Stays null until the load callback runs, so code that may run earlier (the back stack
     * listener) checks it first.
     */
    private Presentation presentation;
    private SlidesThumbGalleryView gallery;

    /**
     * Returns null while the load is still running.
     */
    public Presentation getPresentation() {
        return presentation;
    }

    private void openQuizEditor(int position, ListItem item) {
        // The gallery position starts at 0 but QuizItem gets position + 1, so the first slide is
        // numbered 1.
        setQuiz(new QuizItem(presentation, position + 1, item));
        replaceFragment(new QuizEditorFragment(), false, "quiz_creator_fragment", true);
    }

    private void openSessions(View v) {
        String stakeholderId;
        // If the profile or its uid cannot be read, the stack trace is printed and no list opens.
        try {
            stakeholderId = new UserInfo(AuthenticationManager.getCurrent().loadProfile()).getUid();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // This reads presentation, so the button should only be usable after onPresentationLoaded
        // has set it.
        showFragment(SessionListFragment.newInstance(stakeholderId, presentation.getPresentationId()), true, "sessions_fragment", true);
    }

    private void openAttendeeSessions(View v) {
        // Keyed by email alone, not by presentation. The button that calls this is shown only when
        // an email is stored.
        showFragment(SessionListFragment.newEmailInstance(AppPreferences.getAttendeeEmail()), true, "sessions_fragment", true);
    }

    private void onPresentationLoaded(Presentation p) {
        presentation = p;
        getSupportActionBar().setTitle(p.getName());
        gallery.setPresentation(p);
        // The button is enabled here, right after presentation is set, because openSessions needs
        // its id.
        findViewById(R.id.details_sessions_button).setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        gallery = findViewById(R.id.details_slides_gallery);
        // Selecting and activating a slide both open the editor for it.
        gallery.setIOnItemClick(new SlidesThumbGalleryView.OnSlideActionListener() {
            @Override
            public void onSlideSelected(int position, ListItem item) {
                openQuizEditor(position, item);
            }

            @Override
            public void onSlideActivated(int position, ListItem item) {
                openQuizEditor(position, item);
            }
        });
        findViewById(R.id.details_sessions_button).setOnClickListener(this::openSessions);
        View answersButton = findViewById(R.id.details_attendee_sessions_button);
        // Hidden entirely (GONE, taking no space) when this device has no attendee email.
        answersButton.setVisibility(AppPreferences.getAttendeeEmail() != null ? View.VISIBLE : View.GONE);
        answersButton.setOnClickListener(this::openAttendeeSessions);
        // Quiz counts on the slides are redrawn when the editor closes.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (presentation != null) gallery.setPresentation(presentation);
        });

        // The id is -1 when the extra is missing. Both callbacks go through runOnUiThread so that
        // views and finish are touched on the main thread, whatever thread the manager calls back
        // on.
        PresentationManager.getInstance().loadOwnPresentation(getIntent().getLongExtra("presentation_id", -1),
                new PresentationCallback() {
                    @Override
                    public void onLoaded(Presentation p) {
                        runOnUiThread(() -> onPresentationLoaded(p));
                    }

                    @Override
                    public void onError(PresentationException error) {
                        error.printStackTrace();
                        // A presentation that cannot be loaded ends the activity instead of
                        // leaving an empty screen.
                        runOnUiThread(() -> finish());
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like Back, so an open editor or sessions fragment is popped from the back stack
        // before the activity itself closes.
        onBackPressed();
        return true;
    }
}
