package com.talmedex.lekcher.app.ui.browse.items;

/**
 * A row of a browse list, as ItemAdapter and the list fragments see it.
 */
public interface BrowseItem {
    void bind(Object item, int position);

    void setEnabled(boolean enabled);

    /** The bound item; null until bind has run. */
    default Object getItem() {
        return null;
    }

    /** The presentation (or session) that the row opens. */
    default Object getPresentation() {
        return getItem();
    }

    default void onAttached() {
    }

    default void onRecycled() {
    }

    default void reset() {
    }
}
