/*
 * Empty marker type; dispatch picks listeners by which event-specific sub-interface they
 * implement.
 */
package com.talmedex.lekcher.api.events;

public interface Listener {
}
