package com.talmedex.lekcher.api.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talmedex.libs.ui.device.DeviceInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * For the quiz screens' tests: a presented session saved to the cloud store as Session and
 * QuizRunner save it, with registered attendees who answered the presentation's first quiz.
 */
public class StoredQuizSession {

    /** Each attendee is {name, email, answers as the quiz's JSON, e.g. {"11":1}}. */
    public static Session present(Presentation presentation, UserInfo presenter, String[]... attendees)
            throws InterruptedException {
        Session session = Session.create(presentation, presenter,
                DeviceInfo.from(RuntimeEnvironment.getApplication()), true, false, null);
        // Runs what create posted before attendees are added.
        shadowOf(Looper.getMainLooper()).idle();
        for (String[] attendee : attendees) {
            session.addAttendee(attendee[0], attendee[1], (byte) 10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Slide quiz = presentation.getQuizzes().get(0);
        PresenterRegistry registry = new PresenterRegistry();
        registry.load(session);
        // The quiz is started before any answers are added for it.
        registry.start(quiz, null);
        for (String[] attendee : attendees) {
            // The email, attendee[1], is the key under which the answers are added.
            registry.addAnswers(quiz.getId(), attendee[1], attendee[2]);
        }
        QuizRunner runner = registry.getRunner(quiz);
        // Waits up to 500 * 10 ms, 5 s, for one sent result per attendee; it goes on without
        // failing if they are not all sent.
        for (int i = 0; i < 500 && runner.getStats().sent < attendees.length; i++) Thread.sleep(10);
        // Cleared only after the answers were sent.
        registry.clear();
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }
}
