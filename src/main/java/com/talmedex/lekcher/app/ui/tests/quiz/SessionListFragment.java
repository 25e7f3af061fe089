/*
 * Lists quiz sessions in one of two modes chosen by the view_type argument: a presenter's sessions
 * for one presentation, or every session an attendee joined, looked up by email. onCreate reads
 * the arguments, and onCreateView builds the views and an adapter whose row actions open a report
 * card or an attendee list. onStart loads the sessions each time and hands them to that adapter. A
 * view flipper holds the list as its first child and a page of graded questions as its second.
 * showQuestions fills and shows that page for one attendee of selectedSession, and goBack returns
 * to the list before it leaves the fragment.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.database.FirestoreStore;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationCallback;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.app.ui.ActivityLauncher;
import com.talmedex.lekcher.app.ui.BaseActivity;
import com.talmedex.lekcher.app.ui.BaseFragment;
import com.talmedex.lekcher.app.ui.preview.PreviewIcons;
import com.talmedex.lekcher.app.ui.widgets.TextAvatarIconView;

import java.util.ArrayList;
import java.util.List;

public class SessionListFragment extends BaseFragment {

    /**
     * One store instance serves the session queries and the quiz-match query.
     */
    private FirestoreStore api = new FirestoreStore();
    /**
     * Holds the presenter whose data is read. In attendee mode it starts unset and is taken from
     * each row the user opens.
     */
    private String stakeholderId;
    private int viewType;
    private long presentationId;
    private SessionAdapter adapter;
    private RecyclerView sessionsRecyclerView;
    /**
     * Records the session whose attendee list, or in attendee mode whose grades, was last opened.
     * showQuestions reads its presentationId and documentId, so it must be set before that call.
     */
    private FirestoreStore.SessionSummary selectedSession;
    private ViewFlipper viewFlipper;
    private LinearLayout quizContainer;
    private TextView emptyText;

    /**
     * Builds presenter mode; loadSessions passes both ids to loadPresentations.
     */
    public static SessionListFragment newInstance(String stakeholderId, long presentationId) {
        SessionListFragment fragment = new SessionListFragment();
        Bundle args = new Bundle();
        args.putString("stakeholder_id", stakeholderId);
        args.putLong("presentation_id", presentationId);
        args.putInt("view_type", VIEW_TYPE_SESSION);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These are the values stored under view_type; loadSessions and onCreateView switch on them.
     */
    private static final int
            VIEW_TYPE_SESSION = 110,
            VIEW_TYPE_ATTENDEE = 111;

    private void showLoadingText() {
        this.emptyText.setText(R.string.sessions_empty_loading);
    }

    /**
     * Shows the dialog through the child fragment manager, whose back stack showQuestions pops.
     */
    private void openAttendeeList(FirestoreStore.SessionSummary session) {
        AttendeeListDialog fragment = AttendeeListDialog.newInstance(stakeholderId, session);
        ActivityLauncher.showDialogFragmentInManager(getActivity(), getChildFragmentManager(), fragment, "attendee_list");
    }

    /**
     * Attendee-email mode: each session is a presenter's, whose id is taken from the picked row.
     * Unlike setupSessions, opening grades also records selectedSession, which showQuestions reads
     * later.
     */
    private void setupEmailSessions() {
        showLoadingText();
        this.adapter = new SessionAdapter(new SessionListener() {
            @Override
            public void onSessionOpen(SessionViewHolder holder) {

                selectedSession = holder.getSession();
                // The cast relies on every row in this mode coming from loadAttendeeSessions as
                // AttendeeSessionData.
                stakeholderId = ((FirestoreStore.AttendeeSessionData) selectedSession).presenterId;

                FirestoreStore.SessionSummary gradesSession = holder.getSession();
                // getActivity is null once the fragment is detached, and the open is skipped then;
                // the cast expects the host to be a BaseActivity.
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    activity.showFragment(ReportCardFragment.newInstance(stakeholderId, gradesSession.documentId, gradesSession.presentationId, false), true, "report_fragment", true);
                }
            }

            @Override
            public void onAttendeesOpen(SessionViewHolder holder) {
                selectedSession = holder.getSession();
                stakeholderId = ((FirestoreStore.AttendeeSessionData) selectedSession).presenterId;
                openAttendeeList(selectedSession);
            }
        });
        this.sessionsRecyclerView.setAdapter(adapter);
    }

    /**
     * Presenter mode: stakeholderId stays as given in the arguments, opening grades leaves
     * selectedSession untouched, and opening attendees records it.
     */
    private void setupSessions() {
        showLoadingText();
        this.adapter = new SessionAdapter(new SessionListener() {
            @Override
            public void onSessionOpen(SessionViewHolder holder) {
                FirestoreStore.SessionSummary gradesSession = holder.getSession();
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    activity.showFragment(ReportCardFragment.newInstance(stakeholderId, gradesSession.documentId, gradesSession.presentationId, false), true, "report_fragment", true);
                }
            }

            @Override
            public void onAttendeesOpen(SessionViewHolder holder) {
                selectedSession = holder.getSession();
                openAttendeeList(selectedSession);
            }
        });
        this.sessionsRecyclerView.setAdapter(adapter);
    }

    /**
     * Picks the query by viewType, and the callback receives the whole list at once; a viewType
     * matching neither case loads nothing.
     */
    private void loadSessions(@NonNull FirestoreStore.ResultCallback<FirestoreStore.SessionSummary> callback, @Nullable FirestoreStore.FailureListener failureListener) {
        switch (viewType) {
            case VIEW_TYPE_SESSION:
                api.loadPresentations(stakeholderId, presentationId, callback, failureListener);
                break;
            case VIEW_TYPE_ATTENDEE:
                // This email was stored by newEmailInstance.
                String email = getArguments().getString("email");
                api.loadAttendeeSessions(email, callback, failureListener);
                break;
        }
    }

    private void onCloseClicked(View view) {
        goBack();
    }

    /**
     * Binds one session row and keeps the bound session, so a listener given the holder can read
     * which session was tapped.
     */
    private static class SessionViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextAvatarIconView avatar;
        private View itemView;
        private TextView dateText;
        private final View colorStrip;
        private Button gradesButton;
        private FirestoreStore.SessionSummary session;

        SessionViewHolder(View itemView, SessionListener listener) {
            super(itemView);
            this.itemView = itemView;
            this.avatar = itemView.findViewById(R.id.presentation_avatar);
            this.avatar.setIconColor(Color.WHITE);
            this.nameText = itemView.findViewById(R.id.name_text_view);
            this.colorStrip = itemView.findViewById(R.id.presentation_color_strip);
            this.dateText = itemView.findViewById(R.id.datetime_text_view);
            this.gradesButton = itemView.findViewById(R.id.open_quiz_grades_button);
            // Listeners are set once per holder and read session at click time, so a recycled
            // holder reports the session it shows now.
            itemView.findViewById(R.id.cover_button).setOnClickListener(view -> onCoverClicked(listener, view));
            gradesButton.setOnClickListener(view -> onGradesClicked(listener, view));
        }

        private void onCoverClicked(SessionListener listener, View view) {
            listener.onAttendeesOpen(this);
        }

        private void onGradesClicked(SessionListener listener, View view) {
            listener.onSessionOpen(this);
        }

        FirestoreStore.SessionSummary getSession() {
            return session;
        }

        void bind(FirestoreStore.SessionSummary session) {
            this.session = session;
            nameText.setText(session.title);
            // The badge is used directly as an index into PreviewIcons.thumbDrawableIds; a value
            // outside that array throws.
            Bitmap icon = BitmapFactory.decodeResource(itemView.getResources(), PreviewIcons.thumbDrawableIds[session.badge]);
            avatar.setIconBitmap(icon, false);
            // session.color is used directly as a colour int.
            colorStrip.setBackgroundColor(session.color);
            dateText.setText(session.getFormattedDate());
        }
    }

    private static class SessionAdapter extends RecyclerView.Adapter<SessionViewHolder> {

        private List<FirestoreStore.SessionSummary> sessions = new ArrayList<>();
        private SessionListener listener;

        SessionAdapter(SessionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull SessionViewHolder holder, int position) {
            holder.bind(sessions.get(position));
        }

        @NonNull
        @Override
        public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_view_holder_layout, parent, false);
            SessionViewHolder sessionViewHolder = new SessionViewHolder(view, listener);
            return sessionViewHolder;
        }

        /**
         * Keeps the caller's list instead of a copy and redraws every row.
         */
        void setSessions(List<FirestoreStore.SessionSummary> sessions) {
            this.sessions = sessions;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return sessions.size();
        }
    }

    public interface SessionListener {
        void onSessionOpen(SessionViewHolder holder);

        void onAttendeesOpen(SessionViewHolder holder);
    }

    public static SessionListFragment newEmailInstance(String email) {
        SessionListFragment fragment = new SessionListFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putInt("view_type", VIEW_TYPE_ATTENDEE);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pops the child back stack, where openAttendeeList shows its dialog, then loads the
     * presentation of selectedSession. It fetches this attendee's answers against that
     * presentation's quizzes and shows them on the flipper's second page. A presentation load
     * error does nothing, and the match query gets no failure listener.
     */
    public void showQuestions(Attendee attendee) {
        getChildFragmentManager().popBackStack();
        PresentationManager.getInstance().loadOwnPresentation(selectedSession.presentationId, new PresentationCallback() {

            // Clears earlier results first so repeat calls don't stack, then adds one
            // SimpleQuestionView per match in list order.
            private void showMatches(List<FirestoreStore.QuestionMatch> list) {
                quizContainer.removeAllViews();
                // showNext moves from the list to the question page, and goBack returns with
                // showPrevious.
                viewFlipper.showNext();
                for (int i = 0; i < list.size(); i++) {

                    FirestoreStore.QuestionMatch match = list.get(i);

                    SimpleQuestionView questionView = new SimpleQuestionView(getContext());
                    // The right option shows checked; it is also highlighted when it was the
                    // attendee's answer.
                    if (match.match.found) {
                        questionView.setUserAnswer(match.match.answer);
                    }
                    questionView.bindQuestion(match.question, QuestionMode.READONLY);
                    quizContainer.addView(questionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }

            @Override
            public void onLoaded(Presentation presentation) {
                // Uses stakeholderId, which in attendee mode is the presenter id recorded when the
                // row was opened.
                api.loadQuizMatches(stakeholderId, selectedSession.documentId, attendee.email, presentation.getQuizzes(), list -> showMatches(list), null);
            }

            @Override
            public void onError(PresentationException e) {

            }
        });
    }

    @Override
    public void goBack() {
        // Child 1 is the question page; from there the back action returns to the list instead of
        // leaving the fragment.
        if (viewFlipper.getDisplayedChild() == 1) {
            viewFlipper.showPrevious();
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attendee mode has no stakeholder_id or presentation_id, so these read as null and 0
        // until a row is opened.
        if (getArguments() != null) {
            this.stakeholderId = getArguments().getString("stakeholder_id");
            this.presentationId = getArguments().getLong("presentation_id");
            this.viewType = getArguments().getInt("view_type");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sessions_list, container, false);
        this.viewFlipper = view.findViewById(R.id.view_flipper);
        view.findViewById(R.id.close_toolbar_button).setOnClickListener(this::onCloseClicked);
        this.sessionsRecyclerView = view.findViewById(R.id.sessions_recycler_view);
        this.sessionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.quizContainer = view.findViewById(R.id.quiz_container);
        this.emptyText = view.findViewById(R.id.empty_text);

        // The adapter must exist before onStart, whose callback calls adapter.setSessions.
        switch (viewType) {
            case VIEW_TYPE_SESSION:
                setupSessions();
                break;
            case VIEW_TYPE_ATTENDEE:
                setupEmailSessions();
                break;
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment reloads the list; no failure listener
        // is passed.
        loadSessions(new FirestoreStore.ResultCallback<FirestoreStore.SessionSummary>() {
            @Override
            public void onResult(List<FirestoreStore.SessionSummary> list) {
                // null clears the loading text once at least one session has arrived.
                emptyText.setText(list.isEmpty() ? "No sessions" : null);
                adapter.setSessions(list);
            }
        }, null);
    }


}
