/*
 * Runs a quiz slide live and shows its results: a start button launches a QuizRunner session
 * through PresentationManager, and a per-question list counts the answers that come in. While a
 * session runs, a handler polls once per second, refreshing the progress, elapsed time and
 * response totals and draining new answers into ResultAdapter's counts. Stopping, whether
 * confirmed here or reported by the session listener, ends the polling and highlights the correct
 * answers. onStart rebuilds all counts from the session's sent answers and restarts polling, and
 * onStop cancels it.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.AttendeeAnswer;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.QuizRunner;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.app.ui.BaseFragment;
import com.talmedex.lekcher.app.ui.render.Selectable;
import com.talmedex.lekcher.app.ui.widgets.ProgressView;
import com.talmedex.libs.ui.utils.UiUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class QuizResultFragment extends BaseFragment implements Selectable {
    private ResultAdapter resultAdapter;
    private Slide quiz;
    private Handler handler;
    private QuizRunner quizSession;
    private ProgressView progressView;
    private TextView correctPctText;
    private UiUpdater uiUpdater;
    private Button startStopButton;
    private TextView startStopButtonText;
    private TextView statusText;
    private Button startStopTestModeButton;

    /**
     * Registered with PresentationManager when a quiz starts; its callbacks switch the screen
     * between the running and finished states.
     */
    private QuizRunner.Listener sessionListener = new QuizRunner.Listener() {
        @Override
        public void onStart(QuizRunner session) {
            onSessionUpdate(session);
            // The start callback is posted to the stats view's handler so the UI change runs on
            // that view's thread.
            statsContainer.getHandler().post(() -> showRunningOnUi());
        }

        @Override
        public void onStop(QuizRunner session) {
            // A quiz stopped elsewhere (another quiz started, the session ended) shows as finished.
            statsContainer.post(() -> showFinishedState());
        }

        private void showRunningOnUi(){
            showRunningState();
        }
    };

    private TextView userResponsesText;
    private TextView elapsedTimeText;
    private View statsContainer;
    private View bottomMenu;
    private BottomSheetBehavior bottomSheet;
    private ImageView stopImageView;

    public QuizResultFragment() {
        // Required empty public constructor
    }

    private void onConfirmStopClick(View view){
        stopQuiz();
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void onCancelStopClick(View view){
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Shows one ResultQuestionView row per question of the quiz, each with its answer counts.
     */
    private static class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        private Slide quiz;
        private boolean highlightCorrects;
        @Deprecated
        private int expectedResponsesCount;
        /**
         * Question id mapped to a map of answer id to the number of attendees who chose it.
         */
        private ConcurrentHashMap<Long, Map<Long, Integer>> responsesByQuestion = new ConcurrentHashMap<>();

        /**
         * A missing question yields a fresh empty map that is not stored, so rows with no answers
         * bind to zero counts.
         */
        private Map<Long, Integer> getResponses(long id) {
            Map<Long, Integer> ret =  responsesByQuestion.get(id);
            if(ret == null){
                return new HashMap<>();
            }
            return ret;
        }

        /**
         * Adds one to the counter of each answer's question and answer id. For example, three
         * attendees answering question 7 with answers 2, 2 and 3 leave {7: {2: 2, 3: 1}}.
         * Synchronized so that two calls cannot interleave each other's read and write of the same
         * count.
         */
        synchronized void addResponses(Set<AttendeeAnswer> sentAnswers) {
            for(AttendeeAnswer answer : sentAnswers){
                long qid = answer.questionId;
                Map<Long, Integer> responses = responsesByQuestion.get(qid);
                if(responses == null) {
                    responses = new HashMap<>();
                    responsesByQuestion.put(qid, responses);
                }
                long aid = answer.answerId;
                Integer count = responses.get(aid);
                responses.put(aid, count == null ? 1 : count + 1);
            }
        }

        public Slide getQuiz() {
            return quiz;
        }

        @Override
        public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
            // Rows index straight into the quiz's question array, so this only runs once setQuiz
            // has supplied a quiz; getItemCount is 0 before that.
            Question q = quiz.getQuestions()[position];
            ResultQuestionView qview = holder.getQuestionView();
            qview.setExpectedResponsesCount(expectedResponsesCount);
            qview.setResponses(getResponses(q.getId()));
            holder.bindQuestion(q , position);
            holder.questionView.setHighlightCorrects(highlightCorrects);
        }

        @NonNull
        @Override
        public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout v = new ResultQuestionView(parent.getContext());

            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(lp);

            ResultViewHolder qholder = new ResultViewHolder(v);
            return qholder;
        }

        @Override
        public int getItemCount() {
            return quiz == null ? 0 : quiz.getQuestions().length;
        }

        /**
         * Rebinds every row so the correct answers are marked at once.
         */
        public void setHighlightCorrects(boolean highlightCorrects) {
            this.highlightCorrects = highlightCorrects;
            notifyDataSetChanged();
        }

        /**
         * Does not notify the list; loadQuiz runs this before the RecyclerView first lays out.
         */
        public void setQuiz(Slide quiz) {
            this.quiz = quiz;
        }
    }

    private static class ResultViewHolder extends RecyclerView.ViewHolder{
        ResultQuestionView questionView;
        ResultViewHolder(View view){
            super(view);
            questionView = (ResultQuestionView) view;
        }

        private void bindQuestion(Question q, int position){
            questionView.bindQuestion(q, position);
        }

        public ResultQuestionView getQuestionView(){
            return questionView;
        }
    }

    /**
     * The label goes on the test mode button when the quiz runs in test mode, otherwise on the main
     * button.
     */
    private void updateFinalizeLabel(){
        if(quizSession.isTestMode()){
            startStopTestModeButton.setText(R.string.label_finalize_quiz);
        } else {
            startStopButtonText.setText(R.string.label_finalize_quiz);
        }
    }

    /**
     * The polling loop: each run refreshes the stats, adds the drained answers and posts itself
     * again one second later. It stops rescheduling by itself once the fragment is detached or
     * being removed, or the session is missing, no longer running or interrupted.
     */
    class UiUpdater implements Runnable{
        @Override
        public void run() {
            if(isDetached() || isRemoving() || quizSession == null || !quizSession.isRunning() || quizSession.isInterrupted()){
                return;
            }

            Log.d("QuizResultFragment", "UiUpdater Thread running");
            if(quizSession != null) {
                updateStats();
                updateResponses(quizSession.drainAnswers());
            }

            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Expands the bottom sheet that holds the confirm and cancel stop buttons.
     */
    public void collapseMenu(){
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Sessions that are not running are ignored, so a stopped session never restarts polling. The
     * first poll is posted 100 ms later, and the loop then keeps itself going.
     */
    private void onSessionUpdate(QuizRunner quiz){
        if(!quiz.isRunning()){
            return;
        }

        quizSession = quiz;

        handler.post(() -> updateFinalizeLabel());

        scheduleUiUpdate();
    }

    private void startQuiz(Slide q, boolean isTestMode){
        PresentationManager mgr = PresentationManager.getInstance();
        // Pressing start while a session runs opens the stop confirmation instead of starting a
        // second session.
        if(quizSession != null && quizSession.isRunning()){
            collapseMenu();
            return;
        }

        // Without a session setQuizStatus throws its CodedException undeclared.
        try {
            mgr.setQuizStatus(q, sessionListener, isTestMode);
        } catch (Exception ce){
            ce.printStackTrace();
        }
    }

    /**
     * Each call posts one more run of the shared UiUpdater.
     */
    private void scheduleUiUpdate() {
        handler.postDelayed(uiUpdater, 100);
    }

    /**
     * A guard for calls that come before onCreateView has created the updater.
     */
    private void cancelUiUpdate() {
        if(uiUpdater == null) {
            return;
        }

        handler.removeCallbacks(uiUpdater);
    }

    private void stopQuiz() {
        // quizSession must already be set here, since its remaining answers are drained just
        // below.
        PresentationManager.getInstance().closeQuiz(quiz);
        // The answers collected since the last poll are taken in now: the poller no longer runs
        // for a closed quiz.
        updateResponses(quizSession.drainAnswers());

        resultAdapter.setHighlightCorrects(true);

        showMessage(getString(R.string.alert_quiz_terminated), 0);
        showFinishedState();
    }

    private void updateStats() {
        // The percent is on a 0 to 100 scale to match the progress total; 75 shows as a 75% arc
        // and the text "75%".
        QuizRunner.Stats stats = quizSession.getStats();
        progressView.setTotal(100f);
        progressView.setProgress(stats.getPercent());
        String pct = stats.getPercent() + "%";
        correctPctText.setText(pct);

        String elapsed = UiUtils.formatElapsed(quizSession.getElapsed());
        elapsedTimeText.setText(elapsed);
        // At zero responses the label is left as it was rather than set to 0.
        if(stats.total > 0){
            userResponsesText.setText("" + stats.total);
        }
    }

    /**
     * The whole list is rebound after each batch because any question's counts may have changed.
     */
    private void updateResponses(Set<AttendeeAnswer> answers){
        resultAdapter.addResponses(answers);
        resultAdapter.notifyDataSetChanged();
    }

    private  void showRunningState(){
        updateStats();
        statusText.setText(R.string.label_quiz_running);
        stopImageView.setImageResource(R.drawable.quiz_stop_ico);
    }

    /**
     * Cancelling here ends polling even when the stop came from elsewhere through the session
     * listener.
     */
    private void showFinishedState() {
        updateStats();
        statusText.setText(R.string.label_quiz_finished);
        startStopButtonText.setText(R.string.label_quiz_restart);
        resultAdapter.setHighlightCorrects(true);
        cancelUiUpdate();
    }

    /**
     * Creates a new instance of this fragment showing the results of the given quiz.
     */
    public static QuizResultFragment newInstance(Slide quiz) {
        QuizResultFragment fragment = new QuizResultFragment();
        Bundle args = new Bundle();
        args.putSerializable("quiz", quiz);
        fragment.setArguments(args);
        return fragment;
    }

    private void onStartClick(View v) {
        startQuiz(quiz, false);
    }

    private void onStartTestModeClick(View v) {
        startQuiz(quiz, true);
    }

    /**
     * Reads the quiz from the "quiz" argument and looks up any session that already exists for it.
     * Without arguments or a quiz it returns before wiring the start buttons. The status text
     * starts as "Not initiated" and is replaced only when the session is running or stopped.
     */
    public void loadQuiz() {

        Bundle args = getArguments();
        if(args == null){
            return;
        }

        quiz = (Slide) args.getSerializable("quiz");
        if(quiz == null){
            return;
        }

        PresentationManager mgr = PresentationManager.getInstance();
        quizSession = mgr.getQuizResult(quiz);

        resultAdapter.setQuiz(quiz);
        startStopButton.setOnClickListener(v -> onStartClick(v));
        startStopTestModeButton.setOnClickListener(v -> onStartTestModeClick(v));
        statusText.setText("Not initiated");

        if(quizSession != null){
            if(quizSession.isRunning()){
                showRunningState();
            } else if(quizSession.isStopped()){
                showFinishedState();
            }
        }
    }

    /**
     * The fragment counts as selected exactly while its quiz session runs.
     */
    @Override
    public boolean isSelected() {
        return quizSession != null && quizSession.isRunning();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quiz_result, null);
        progressView = view.findViewById(R.id.quiz_result_correct_progress);
        correctPctText = view.findViewById(R.id.quiz_result_correct_pct_text);
        startStopButton = view.findViewById(R.id.quiz_start_stop_button);
        startStopButtonText = view.findViewById(R.id.quiz_start_stop_button_text);
        statsContainer = view.findViewById(R.id.stats_container);
        userResponsesText = view.findViewById(R.id.user_responses_text);
        elapsedTimeText = view.findViewById(R.id.elapsed_time_text);
        statusText = view.findViewById(R.id.quiz_status_text);
        startStopTestModeButton = view.findViewById(R.id.quiz_start_stop_test_mode_button);

        progressView.setStroke(4);
        RecyclerView rview = view.findViewById(R.id.quiz_result_recycler_viewer);
        rview.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        resultAdapter = new ResultAdapter();
        rview.setAdapter(resultAdapter);

        uiUpdater = new UiUpdater();
        // The Handler is created during view creation, so it binds to that thread's looper and the
        // polls run there.
        handler = new Handler();
        bottomMenu = view.findViewById(R.id.bottom_menu);
        stopImageView = view.findViewById(R.id.quis_button_image_view);

        bottomSheet = BottomSheetBehavior.from(bottomMenu);
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        View btn = view.findViewById(R.id.menu_confirm_stop_quiz_button);
        btn.setOnClickListener(v -> onConfirmStopClick(v));

        btn = view.findViewById(R.id.menu_cancel_stop_quiz_button);
        btn.setOnClickListener(v -> onCancelStopClick(v));

        // loadQuiz runs last because it writes to the views found above.
        loadQuiz();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // resultAdapter.getQuiz() is the quiz loadQuiz set, so a fragment without a quiz argument
        // looks up a null quiz here.
        super.onStart();

        PresentationManager mgr = PresentationManager.getInstance();
        // The counts are rebuilt from the answers already sent before polling resumes, so they
        // survive the fragment being stopped and are not counted twice when it starts again.
        QuizRunner quizResult = mgr.getQuizResult(resultAdapter.getQuiz());
        if(quizResult != null) {
            Set<AttendeeAnswer> sentAnswers = quizResult.getSentAnswers();
            resultAdapter.responsesByQuestion.clear();
            resultAdapter.addResponses(sentAnswers);
            // Resumes polling if the session is still running.
            onSessionUpdate(quizResult);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling pauses while the fragment is stopped, and onStart rebuilds the counts when it
        // returns.
        cancelUiUpdate();
    }
}
