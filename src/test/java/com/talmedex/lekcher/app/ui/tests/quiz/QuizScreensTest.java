/*
 * Robolectric tests that drive two screens by clicking real views: the quiz editor that
 * DetailsActivity opens for a slide, and the presenter's quiz run that QuizTestActivity hosts.
 * Every test starts from a freshly imported two-page presentation built in setUp. Editor tests
 * call openDetails before anything else, because openEditor, galleryItem, cardMenu and
 * snackbarText all read the activity and fm fields it fills. Presenter tests call presentWithQuiz
 * to add a question and open a session, then runInTestMode to reach a results screen where answers
 * arrive. Saved results are checked by reloading the presentation from storage, not by reading the
 * screen.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import static com.talmedex.lekcher.app.ui.tests.quiz.QuizTestData.click;
import static com.talmedex.lekcher.app.ui.tests.quiz.QuizTestData.idle;
import static com.talmedex.lekcher.app.ui.tests.quiz.QuizTestData.importTwoPages;
import static com.talmedex.lekcher.app.ui.tests.quiz.QuizTestData.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.AuthenticationManager;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.api.nearby.QuizRunner;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.api.nearby.UserInfo;
import com.talmedex.lekcher.app.ui.browse.DetailsActivity;
import com.talmedex.lekcher.app.ui.dialogs.QuestionReorderingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The quiz editor as DetailsActivity hosts it for a slide, and the presenter's run as
 * QuizTestActivity hosts QuizResultFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizScreensTest {
    /**
     * Imported again before each test; its id is what DetailsActivity is opened with and what
     * stored() reloads.
     */
    private Presentation presentation;
    /**
     * Set only by openDetails, so tests that never open DetailsActivity, such as the presenter
     * tests, must not use the gallery, card-menu or snackbar helpers.
     */
    private DetailsActivity activity;
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        presentation = importTwoPages();
    }

    /**
     * Builds DetailsActivity on the imported presentation through a full setup() lifecycle, then
     * idles so the slide gallery is laid out before openEditor looks up its rows.
     */
    private void openDetails() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("presentation_id", presentation.getPresentationId());
        activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        fm = activity.getSupportFragmentManager();
        idle();
    }

    /** Opens the quiz editor of a slide (0-based) through the slide's editor button. */
    private QuizEditorFragment openEditor(int slide) {
        // The gallery lists each slide followed by its quiz, when it has one.
        int position = slide;
        // Counts the quiz cards that come before the target slide, for example: for slide 1 with a
        // quiz on slide 0, position becomes 2; for slide 0 the loop never runs and position stays
        // 0.
        for (int i = 0; i < slide; i++) {
            if (activity.getPresentation().getSlide(i).getState() != null) position++;
        }
        // galleryItem only returns rows the layout manager has laid out, so the target row must be
        // on screen.
        galleryItem(position).findViewById(R.id.quiz_editor_button).performClick();
        idle();
        // The editor is found by its fragment tag, so a null result here means the click did not
        // open it.
        return (QuizEditorFragment) fm.findFragmentByTag("quiz_creator_fragment");
    }

    /** The item at this position of DetailsActivity's slide gallery. */
    private View galleryItem(int position) {
        RecyclerView slides = activity.findViewById(R.id.details_slides_gallery).findViewById(R.id.recycler_view);
        return slides.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Reloads from storage instead of reading the in-memory presentation, so asserts see what the
     * editor actually saved. A slide without a quiz yields an empty array, which lets tests assert
     * a length of 0.
     */
    private Question[] stored(int slide) throws InterruptedException {
        Slide quiz = load(presentation.getPresentationId()).getSlide(slide).getState();
        return quiz == null ? new Question[0] : quiz.getQuestions();
    }

    /**
     * Row of the question editor's answer list at this adapter position, found only if it is laid
     * out.
     */
    private View answerRow(View editor, int row) {
        RecyclerView answers = editor.findViewById(R.id.answers_recycler_view);
        return answers.getLayoutManager().findViewByPosition(row);
    }

    /**
     * Null when no snackbar is attached to the activity; otherwise its text, which the tests
     * compare with the editor's validation messages.
     */
    private String snackbarText() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Writes a question with three answers, the first one right, and saves it. */
    private void addQuestion(QuizEditorFragment creator, String text) {
        click(creator.getView(), R.id.add_question_button);
        View editor = fm.findFragmentByTag("question_editor_fragment").getView();
        ((EditText) editor.findViewById(R.id.stylable_body_text)).setText(text);
        String[] answers = {"Paris", "Lyon", "Nice"};
        for (int i = 0; i < answers.length; i++) {
            // The question editor starts with one empty answer row, so a row is added only before
            // the second and third answers.
            if (i > 0) click(editor, R.id.add_answer_button);
            ((EditText) answerRow(editor, i).findViewById(R.id.stylable_body_text)).setText(answers[i]);
        }
        // Without a chosen right answer, save is refused with a snackbar, as
        // addQuestionWithTheEditorChecks shows.
        click(answerRow(editor, 0), R.id.option_radio);
        click(editor, R.id.save_button);
    }

    /** The context menu of the question card on screen. */
    private View cardMenu(QuizEditorFragment creator) {
        // Asks the pager's adapter for the fragment at the current page, so the menu that opens
        // belongs to the card on screen.
        Fragment card = (Fragment) creator.questionPager.getAdapter()
                .instantiateItem(creator.questionPager, creator.questionPager.getCurrentItem());
        click(card.getView(), R.id.question_editor_options_menu_button);
        // The menu is a child fragment of the card, found by its tag; its view holds the edit,
        // copy, cut and remove buttons.
        return ((QuizEditMenu) card.getChildFragmentManager().findFragmentByTag("edit_menu")).getView();
    }

    /**
     * Checks that save is refused in order: first for an empty question, then for three answers
     * with none marked right. Nothing reaches storage until a right answer is chosen.
     */
    @Test
    public void addQuestionWithTheEditorChecks() throws Exception {
        openDetails();
        QuizEditorFragment creator = openEditor(0);
        click(creator.getView(), R.id.add_question_button);
        View editor = fm.findFragmentByTag("question_editor_fragment").getView();

        click(editor, R.id.save_button);
        assertEquals("Please enter the question", snackbarText());
        ((EditText) editor.findViewById(R.id.stylable_body_text)).setText("Capital of France?");
        ((EditText) answerRow(editor, 0).findViewById(R.id.stylable_body_text)).setText("Paris");
        click(editor, R.id.add_answer_button);
        ((EditText) answerRow(editor, 1).findViewById(R.id.stylable_body_text)).setText("Lyon");
        click(editor, R.id.add_answer_button);
        ((EditText) answerRow(editor, 2).findViewById(R.id.stylable_body_text)).setText("Nice");
        click(editor, R.id.save_button);
        assertEquals("Select the right answer", snackbarText());
        // The refused saves wrote nothing, so slide 0 still gives stored()'s empty array.
        assertEquals(0, stored(0).length);

        // Marking row 1 as right gives stored correctness false, true, false for the three
        // options, which is checked below.
        click(answerRow(editor, 1), R.id.option_radio);
        click(editor, R.id.save_button);
        // A successful save removes the question editor fragment.
        assertNull(fm.findFragmentByTag("question_editor_fragment"));
        Question[] questions = stored(0);
        assertEquals(1, questions.length);
        assertTrue(questions[0].getText().contains("Capital of France?"));
        QuizOption[] options = questions[0].getOptions();
        assertEquals(3, options.length);
        assertTrue(options[1].isCorrect() && options[1].getText().contains("Lyon"));
        assertFalse(options[0].isCorrect() || options[2].isCorrect());
    }

    /**
     * Takes one question through the card menu's edit, copy and paste, and remove, reading counts
     * back from storage after each step: 1, 2, 1, then 2 after the fake-it button.
     */
    @Test
    public void editCopyPasteAndRemoveAQuestion() throws Exception {
        openDetails();
        QuizEditorFragment creator = openEditor(0);
        addQuestion(creator, "Capital of France?");

        click(cardMenu(creator), R.id.menu_edit_question_button);
        View editor = fm.findFragmentByTag("question_editor_fragment").getView();
        ((EditText) editor.findViewById(R.id.stylable_body_text)).setText("Capital city of France?");
        click(editor, R.id.save_button);
        assertEquals(1, stored(0).length);
        assertTrue(stored(0)[0].getText().contains("Capital city of France?"));

        click(cardMenu(creator), R.id.menu_edit_copy_button);
        assertEquals(View.VISIBLE, creator.getView().findViewById(R.id.paste_question_button).getVisibility());
        click(creator.getView(), R.id.paste_question_button);
        Question[] questions = stored(0);
        assertEquals(2, questions.length);
        // The pasted copy gets its own id, so it is a second question rather than the same one
        // listed twice.
        assertNotEquals(questions[0].getId(), questions[1].getId());

        View menu = cardMenu(creator);
        click(menu, R.id.menu_remove_question_button);
        click(menu, R.id.menu_confirm_remove_question_button);
        assertEquals(1, stored(0).length);

        // The fake-it button adds one question here, taking the stored count from 1 to 2.
        click(creator.getView(), R.id.quiz_editor_fake_it_button);
        assertEquals(2, stored(0).length);
    }

    /**
     * Cut-all on slide 0 followed by a paste on slide 1 moves both questions: slide 0 ends with
     * none and slide 1 with two. They are then reordered through the dialog.
     */
    @Test
    public void cutAWholeQuizToAnotherSlideAndReorder() throws Exception {
        openDetails();
        QuizEditorFragment creator = openEditor(0);
        addQuestion(creator, "First?");
        addQuestion(creator, "Second?");
        click(cardMenu(creator), R.id.menu_edit_cut_all_button);
        click(creator.getView(), R.id.quiz_editor_close_button);

        creator = openEditor(1);
        click(creator.getView(), R.id.paste_question_button);
        assertEquals(0, stored(0).length);
        Question[] moved = stored(1);
        assertEquals(2, moved.length);

        click(creator.getView(), R.id.quiz_reorder_button);
        QuestionReorderingDialog dialog = (QuestionReorderingDialog) fm.findFragmentByTag("conversion_failure_dialog");
        RecyclerView rows = dialog.getView().findViewById(R.id.question_reordering_recycler_view);
        assertEquals("First?", ((TextView) rows.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.question_body_text)).getText().toString());
        ((QuestionReorderAdapter) rows.getAdapter()).onItemMoved(0, 1);
        click(dialog.getView(), R.id.done_button);
        Question[] reordered = stored(1);
        assertEquals(moved[1].getId(), reordered[0].getId());
        assertEquals(moved[0].getId(), reordered[1].getId());

        // The gallery's quiz card of slide 2 (after both slides) shows the first question's text.
        click(creator.getView(), R.id.quiz_editor_close_button);
        // After the swap, the first question is the one written second.
        assertEquals("Second?", ((TextView) galleryItem(2).findViewById(R.id.slide_quiz_details)).getText().toString());
    }

    /**
     * Any exception from getSession counts as no session yet, so presentWithQuiz keeps polling
     * instead of failing.
     */
    private static boolean hasSession() {
        try {
            return PresentationManager.getInstance().getSession() != null;
        } catch (Exception noSession) {
            return false;
        }
    }

    /** Puts a question on slide 1 and presents the presentation. */
    private void presentWithQuiz() throws Exception {
        Question question = new Question(Slide.uniqueTimestamp(), "Capital of France?", new QuizOption[]{
                new QuizOption(1, "Paris", true), new QuizOption(2, "Lyon", false)});
        // The slide number passed here is 1-based: this quiz lands on getSlide(0), which later
        // tests read back with getQuizResult.
        PresentationManager.getInstance().addAnswersToSlide(presentation, 1, question);
        PresentationManager.getInstance().openPresentationAsync(presentation.getPresentationId(), "Lecture",
                new UserInfo(AuthenticationManager.getCurrent().signIn()), null, false, true, false, null);
        // Polls up to 500 times, 10 ms apart (about 5 seconds), while the asynchronous open
        // creates a session. It returns either way, so a session that never opens only shows up in
        // later asserts.
        for (int i = 0; i < 500 && !hasSession(); i++) {
            Thread.sleep(10);
        }
    }

    /** Opens the results of the quiz from the quiz test screen and runs it in test mode until answers show. */
    private static View runInTestMode(QuizTestActivity host) throws Exception {
        // The order is fixed: idle so QuizTestActivity adds its test fragment, open the results,
        // then start test mode, which starts answers arriving.
        idle();
        View test = host.getSupportFragmentManager().findFragmentByTag("quiz_test_fragment").getView();
        click(test, R.id.show_results_button);
        View results = host.getSupportFragmentManager().findFragmentByTag("quiz_viewer_fragment").getView();
        click(results, R.id.quiz_start_stop_test_mode_button);
        TextView responses = results.findViewById(R.id.user_responses_text);
        // Polls up to 100 times, 50 ms apart with the looper settled each time (about 5 seconds),
        // until the response counter is no longer "0".
        for (int i = 0; i < 100 && responses.getText().toString().equals("0"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotEquals("0", responses.getText().toString());
        return results;
    }

    /**
     * Stopping takes two clicks, the stop button and then the confirm in its menu, before the
     * status changes from running to finished.
     */
    @Test
    public void presenterRunsAQuizInTestModeAndStopsIt() throws Exception {
        presentWithQuiz();
        View results = runInTestMode(Robolectric.buildActivity(QuizTestActivity.class).setup().get());
        assertEquals("Quiz running", ((TextView) results.findViewById(R.id.quiz_status_text)).getText().toString());
        assertNotNull(((TextView) results.findViewById(R.id.quiz_result_correct_pct_text)).getText());

        click(results, R.id.quiz_start_stop_button);
        click(results, R.id.menu_confirm_stop_quiz_button);
        assertEquals("Quiz finished", ((TextView) results.findViewById(R.id.quiz_status_text)).getText().toString());
    }

    /**
     * The question is cut whole and then removed from slide 0, leaving an empty quiz on the
     * clipboard. Pasting it on slide 1 must leave that slide with a null state and hide the paste
     * button.
     */
    @Test
    public void pastingAQuizCutWholeAndThenEmptiedAddsNoQuiz() throws Exception {
        openDetails();
        QuizEditorFragment creator = openEditor(0);
        addQuestion(creator, "Only?");
        click(cardMenu(creator), R.id.menu_edit_cut_all_button);
        View menu = cardMenu(creator);
        click(menu, R.id.menu_remove_question_button);
        click(menu, R.id.menu_confirm_remove_question_button);
        click(creator.getView(), R.id.quiz_editor_close_button);

        creator = openEditor(1);
        click(creator.getView(), R.id.paste_question_button);
        assertNull(load(presentation.getPresentationId()).getSlide(1).getState());
        assertEquals(View.GONE, creator.getView().findViewById(R.id.paste_question_button).getVisibility());
    }

    @Test
    public void aQuestionCardScrolledDownShowsEachAnswerInItsOwnRow() throws Exception {
        // Twelve options, "Answer A" to "Answer L", with only the first one right, so the card's
        // answer list is too long to show at once and must scroll.
        QuizOption[] options = new QuizOption[12];
        for (int i = 0; i < options.length; i++) {
            options[i] = new QuizOption(i + 1, "Answer " + (char) ('A' + i), i == 0);
        }
        PresentationManager.getInstance().addAnswersToSlide(presentation, 1,
                new Question(Slide.uniqueTimestamp(), "Which one?", options));
        openDetails();
        QuizEditorFragment creator = openEditor(0);
        Fragment card = (Fragment) creator.questionPager.getAdapter().instantiateItem(creator.questionPager, 0);
        RecyclerView answers = card.getView().findViewById(R.id.answers_recycler_view);
        // Scrolls 40 px at a time for 30 steps (1200 px in all) and checks every laid-out row
        // after each step, so a row rebound to a new position shows any stale text or check state.
        for (int step = 0; step < 30; step++) {
            answers.scrollBy(0, 40);
            for (int i = 0; i < answers.getChildCount(); i++) {
                View row = answers.getChildAt(i);
                int position = answers.getChildAdapterPosition(row);
                // Position 0 is skipped; answer rows start at position 1, so position 1 maps to
                // 'A' and is the only one expected checked, and position 3 maps to 'C'.
                if (position == 0) continue;
                String letter = String.valueOf((char) ('A' + position - 1));
                assertEquals(letter, ((TextView) row.findViewById(R.id.answer_counter_text)).getText().toString());
                assertEquals("Answer " + letter, ((TextView) row.findViewById(R.id.answer_readonly_text)).getText().toString());
                assertEquals(position == 1, ((RadioButton) row.findViewById(R.id.option_radio)).isChecked());
            }
        }
    }

    /** The answers counted on the results screen, over every option of its one question. */
    private static int shownCount(View results) {
        RecyclerView questions = results.findViewById(R.id.quiz_result_recycler_viewer);
        RecyclerView options = questions.getChildAt(0).findViewById(R.id.answers_recycler_view);
        int count = 0;
        for (int i = 0; i < options.getChildCount(); i++) {
            count += Integer.parseInt(((TextView) options.getChildAt(i).findViewById(R.id.user_answer_counter)).getText().toString());
        }
        return count;
    }

    /**
     * The controller is kept so the activity can be paused, stopped and resumed mid-quiz. The sum
     * on screen must equal the runner's total, so no answer is counted twice or lost across the
     * restart and the stop.
     */
    @Test
    public void resultsCountEachAnswerOnceAfterTheScreenStopsAndWhenTheQuizStops() throws Exception {
        presentWithQuiz();
        ActivityController<QuizTestActivity> controller = Robolectric.buildActivity(QuizTestActivity.class).setup();
        View results = runInTestMode(controller.get());

        // The screen goes to the background and comes back while the quiz runs; answers still come
        // in while the stop is being confirmed.
        controller.pause().stop();
        controller.start().resume();
        idle();
        click(results, R.id.quiz_start_stop_button);
        // The half-second between the stop click and its confirm lets answers keep arriving while
        // the confirm is open.
        Thread.sleep(500);
        click(results, R.id.menu_confirm_stop_quiz_button);
        // getSlide(0) holds the quiz that presentWithQuiz added as slide 1.
        QuizRunner runner = PresentationManager.getInstance().getQuizResult(presentation.getSlide(0).getState());
        assertEquals(runner.getStats().total, shownCount(results));
    }

    @Test
    public void aQuizStoppedByAnotherQuizStartingShowsFinished() throws Exception {
        // Added before presentWithQuiz, so the session opens with quizzes on both slides; this one
        // lands on getSlide(1).
        PresentationManager.getInstance().addAnswersToSlide(presentation, 2, new Question(Slide.uniqueTimestamp(),
                "Capital of Italy?", new QuizOption[]{new QuizOption(1, "Rome", true), new QuizOption(2, "Milan", false)}));
        presentWithQuiz();
        View results = runInTestMode(Robolectric.buildActivity(QuizTestActivity.class).setup().get());
        TextView status = results.findViewById(R.id.quiz_status_text);
        assertEquals("Quiz running", status.getText().toString());

        // Starting the quiz of slide 2 stops the one on screen.
        PresentationManager.getInstance().setQuizStatus(presentation.getSlide(1).getState(), null, true);
        // A single idle lets the status change reach the results screen.
        idle();
        assertEquals("Quiz finished", status.getText().toString());
    }
}
