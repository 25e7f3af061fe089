/*
 * Event that carries a presentation event type and, when built with the three-argument
 * constructor, the current page state and a numeric code, which listeners read back.
 */
package com.talmedex.lekcher.api.protocol.events;

import com.talmedex.lekcher.api.events.Event;
import com.talmedex.lekcher.api.nearby.PageState;

public class PresentationEvent extends Event {
    public static final byte USER_CONNECTED = 104;
    public static final byte PAGE_STATE_CHANGE = 100;

    private long mCode;
    private PageState mCurrentPageState;

    /**
     * Leaves the page state null and the code 0, which suits types such as USER_CONNECTED that
     * carry no page data.
     */
    public PresentationEvent(final byte eventType) {
        super(eventType);
    }

    public PresentationEvent(final byte eventType, final PageState pageState, final long code) {
        super(eventType);
        mCurrentPageState = pageState;
        mCode = code;
    }

    public long getCode() {
        return mCode;
    }

    public PageState getCurrentPageStatus() {
        return mCurrentPageState;
    }
}
