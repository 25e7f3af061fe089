/*
 * Callback contract through which a resource event is handed to a listener.
 */
package com.talmedex.lekcher.api.protocol.events;

import com.talmedex.lekcher.api.events.Listener;

public interface ResourceListener extends Listener {
    void handleResource(ResourceEvent event);
}
