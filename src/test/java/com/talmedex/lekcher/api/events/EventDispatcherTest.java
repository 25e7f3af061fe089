package com.talmedex.lekcher.api.events;

import static org.junit.Assert.assertEquals;

import com.talmedex.lekcher.api.protocol.events.QuizEvent;
import com.talmedex.lekcher.api.protocol.events.QuizListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The event bus before and after it gets its executor. A plain JUnit run: under Robolectric the
 * application has already set the provider when a test starts.
 */
public class EventDispatcherTest {

    @Test
    public void eventsPostedBeforeTheProviderAreDeliveredAfterIt() {
        EventDispatcher dispatcher = new EventDispatcher();
        List<Long> delivered = new ArrayList<>();
        dispatcher.addListener((QuizListener) event -> delivered.add(event.getQuizId()));
        // Posted before any provider is set, so the event has to be held rather than dropped.
        dispatcher.post(new QuizEvent(QuizEvent.QUIZ_STARTED, 1));
        // The executor runs tasks inline, so delivery finishes before post returns and no waiting
        // is needed.
        EventDispatcher.setProvider(() -> Runnable::run);
        dispatcher.post(new QuizEvent(QuizEvent.QUIZ_FINISHED, 2));
        // The order shows the held event is delivered before the later one.
        assertEquals(Arrays.asList(1L, 2L), delivered);
    }
}
