/*
 * Robolectric tests that read stored quiz sessions and grades back through the screens
 * DetailsActivity opens, and that check the quiz test screen and report card activity open. The
 * first test turns backup on, imports two pages, adds one question and stores a presented session
 * with two attendees' answers. It then walks, in order, the session list, the attendee dialog, one
 * attendee's answers, the grade table and the list of sessions this device attended. Each list is
 * read only after idle, and the answers panel is polled, because rows arrive asynchronously.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import static com.talmedex.lekcher.app.ui.tests.quiz.QuizTestData.click;
import static com.talmedex.lekcher.app.ui.tests.quiz.QuizTestData.idle;
import static com.talmedex.lekcher.app.ui.tests.quiz.QuizTestData.importTwoPages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.AuthenticationManager;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.api.nearby.StoredQuizSession;
import com.talmedex.lekcher.api.nearby.UserInfo;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.ui.browse.DetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Past sessions and grades read back from the cloud store through SessionListFragment,
 * AttendeeListDialog and ReportCardFragment as DetailsActivity hosts them; ReportCardActivity and
 * QuizTestActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsAndGradesTest {

    /**
     * Collects the description text of each laid-out row; the grade table lists names and
     * percentages as such cells.
     */
    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.description)).getText().toString());
        }
        return texts;
    }

    @Test
    public void sessionsAttendeeAnswersAndReportCard() throws Exception {
        // The session screens read from the cloud store, so backup is turned on before anything is
        // stored.
        AppPreferences.setBackupEnabled(true);
        Presentation presentation = importTwoPages();
        PresentationManager.getInstance().addAnswersToSlide(presentation, 1, new Question(11, "Capital of France?",
                new QuizOption[]{new QuizOption(1, "Paris", true), new QuizOption(2, "Lyon", false)}));
        // Each attendee is a name, an email and a JSON map from question id to chosen option id.
        // Question 11 is answered with option 1 (right) by the first attendee and option 2 (wrong)
        // by the second, giving 100% and 0% in the report.
        StoredQuizSession.present(presentation, new UserInfo(AuthenticationManager.getCurrent().signIn()),
                new String[]{"Ann", "ann@example.com", "{\"11\":1}"}, new String[]{"Bob", "bob@example.com", "{\"11\":2}"});

        // Makes this device's attendee the second attendee, which the attended-sessions list at
        // the end relies on.
        AppPreferences.setAttendeeEmail("bob@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("presentation_id", presentation.getPresentationId());
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        idle();
        click(activity.findViewById(android.R.id.content), R.id.details_sessions_button);
        FragmentManager fm = activity.getSupportFragmentManager();
        SessionListFragment sessions = (SessionListFragment) fm.findFragmentByTag("sessions_fragment");
        RecyclerView rows = sessions.getView().findViewById(R.id.sessions_recycler_view);
        idle();
        assertEquals(1, rows.getChildCount());
        assertEquals("Lecture", ((TextView) rows.getChildAt(0).findViewById(R.id.name_text_view)).getText().toString());

        click(rows.getChildAt(0), R.id.cover_button);
        AttendeeListDialog dialog = (AttendeeListDialog) sessions.getChildFragmentManager().findFragmentByTag("attendee_list");
        RecyclerView attendees = dialog.getView().findViewById(R.id.attendees_recycler_view);
        idle();
        assertEquals(2, attendees.getChildCount());
        View bob = attendees.getChildAt(0);
        // Row order in the dialog is not assumed: the second attendee is picked by email, falling
        // back to the other row.
        if (!((TextView) bob.findViewById(R.id.attendee_email_text)).getText().toString().equals("bob@example.com")) {
            bob = attendees.getChildAt(1);
        }
        click(bob, R.id.cover_button);
        LinearLayout answers = sessions.getView().findViewById(R.id.quiz_container);
        // Polls up to 300 times, 10 ms apart (about 3 seconds), for that attendee's answers to
        // load.
        for (int i = 0; i < 300 && answers.getChildCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, answers.getChildCount());
        RecyclerView options = answers.getChildAt(0).findViewById(R.id.answers_recycler_view);
        // Option row 1 is checked because the second attendee chose option id 2, the second of the
        // two options.
        assertTrue(((RadioButton) options.getChildAt(1).findViewById(R.id.option_radio)).isChecked());

        click(sessions.getView(), R.id.close_toolbar_button);
        click(rows.getChildAt(0), R.id.open_quiz_grades_button);
        ReportCardFragment report = (ReportCardFragment) fm.findFragmentByTag("report_fragment");
        idle();
        List<String> cells = texts(report.getView().findViewById(R.id.recycler));
        assertTrue(cells.toString(), cells.containsAll(java.util.Arrays.asList("Ann", "100%", "Bob", "0%")));

        // The sessions this device's attendee email took part in.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        click(activity.findViewById(android.R.id.content), R.id.details_attendee_sessions_button);
        RecyclerView attended = fm.findFragmentByTag("sessions_fragment").getView().findViewById(R.id.sessions_recycler_view);
        idle();
        assertEquals(1, attended.getChildCount());
        assertEquals("Lecture", ((TextView) attended.getChildAt(0).findViewById(R.id.name_text_view)).getText().toString());
    }

    @Test
    public void reportCardActivityOpensInTestMode() {
        ReportCardActivity activity = Robolectric.buildActivity(ReportCardActivity.class).setup().get();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("report_card"));
    }

    @Test
    public void quizTestScreenOpensTheEditorPlayerAndResults() throws Exception {
        Presentation presentation = importTwoPages();
        PresentationManager.getInstance().addAnswersToSlide(presentation, 1, new Question(11, "Capital of France?",
                new QuizOption[]{new QuizOption(1, "Paris", true), new QuizOption(2, "Lyon", false)}));
        QuizTestActivity activity = Robolectric.buildActivity(QuizTestActivity.class).setup().get();
        idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        View test = fm.findFragmentByTag("quiz_test_fragment").getView();
        // The imported title is "Lecture", and the two pages give two entries in the slide
        // selector.
        assertEquals("Lecture", ((android.widget.Spinner) test.findViewById(R.id.presentation_selector)).getSelectedItem());
        assertEquals(2, ((android.widget.Spinner) test.findViewById(R.id.slide_selector)).getCount());

        click(test, R.id.test_create_quiz_button);
        QuizEditorFragment editor = (QuizEditorFragment) fm.findFragmentByTag("quiz_creator_fragment");
        assertEquals("Slide 1", ((TextView) editor.getView().findViewById(R.id.quiz_editor_toolbar_subtitle)).getText().toString());
        // Back closes the opened fragment so the test screen's next button can be clicked.
        activity.onBackPressed();
        idle();

        click(test, R.id.test_play_quiz_button);
        View player = fm.findFragmentByTag("quiz_viewer_fragment").getView();
        // One question gives the counter "1/1".
        assertEquals("1/1", ((TextView) player.findViewById(R.id.quiz_viewer_counter_text)).getText().toString());
        activity.onBackPressed();
        idle();

        click(test, R.id.show_results_button);
        ViewGroup results = (ViewGroup) fm.findFragmentByTag("quiz_viewer_fragment").getView();
        assertEquals(1, ((RecyclerView) results.findViewById(R.id.quiz_result_recycler_viewer)).getAdapter().getItemCount());
    }

    @Test
    public void backOnTheQuizTestScreenClosesIt() {
        QuizTestActivity activity = Robolectric.buildActivity(QuizTestActivity.class).setup().get();
        idle();
        activity.onBackPressed();
        idle();
        // Back with nothing over the test screen finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
