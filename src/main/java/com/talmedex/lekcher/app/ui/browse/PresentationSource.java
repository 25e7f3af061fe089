/*
 * Declares per-category access to list sections: reading a section's items, checking whether it
 * has any, setting and reading the SearchEngine state used as its filter, registering a listener,
 * and reloading or hiding the section.
 */
package com.talmedex.lekcher.app.ui.browse;

import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.app.SearchEngine;

import java.util.Collection;

interface PresentationSource<T> {
    Collection<T> getSectionItems(PresentationManager.ListCategory category);

    void setSectionFilter(SearchEngine.EngineState engineState, PresentationManager.ListCategory category);

    void registerGlobalListener(SearchEngine.SearchListener listener, PresentationManager.ListCategory category);

    SearchEngine.EngineState getSectionFilter(PresentationManager.ListCategory category);

    void reloadSection(PresentationManager.ListCategory category);

    void hideSection(PresentationManager.ListCategory category);

    boolean hasSectionItems(PresentationManager.ListCategory category);
}
