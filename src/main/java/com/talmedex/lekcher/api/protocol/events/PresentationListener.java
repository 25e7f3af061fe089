/*
 * Callback contract through which a presentation event is handed to a listener.
 */
package com.talmedex.lekcher.api.protocol.events;

import com.talmedex.lekcher.api.events.Listener;

public interface PresentationListener extends Listener {
    void handlePresentationEvent(PresentationEvent event);
}
