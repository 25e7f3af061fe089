/*
 * Callback contract through which a quiz event is handed to a listener.
 */
package com.talmedex.lekcher.api.protocol.events;

import com.talmedex.lekcher.api.events.Listener;

public interface QuizListener extends Listener {
    void handleQuizEvent(QuizEvent event);
}
