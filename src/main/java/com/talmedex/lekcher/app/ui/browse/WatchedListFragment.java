/*
 * Defines the watched tab as a BaseListFragment. It supplies the watched list category, the shared
 * list layout and callbacks that only give the empty-list message. The base class does the
 * searching, loading into the adapter and empty-view handling. Since the category is not live, the
 * base onStart searches on every start.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.app.SearchEngine;
import com.talmedex.lekcher.app.ui.browse.items.BrowseItem;
import com.talmedex.lekcher.app.ui.browse.items.SimpleEmptyView;
import com.talmedex.lekcher.app.ui.browse.items.SimpleEmptyView.EmptyViewState;

/** Fragment for the watched presentations tab */
public class WatchedListFragment extends BaseListFragment<Presentation> {
    private View rootView;

    public WatchedListFragment() {
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the base class's root, already holding the adapter, layout manager and scroll
        // handling.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            return null;
        }
        return rootView;
    }

    @Override
    PresentationManager.ListCategory getListType() {
        // The watched category makes ItemAdapter create WatchedItemViewHolder rows and keeps
        // onStart from checking for Play services.
        return PresentationManager.ListCategory.watched;
    }

    @Override
    ListCallbacks<Presentation> createCallbacks() {
        return new WatchedCallbacks();
    }

    /**
     * Row clicks do nothing; slide activations still reach the base class's item-action handling.
     */
    @Override
    public void onItemClick(int position, BrowseItem item) {

    }


    public class WatchedCallbacks extends ListCallbacks<Presentation> {

        @Override
        public void onResume() {

        }

        @Override
        public EmptyViewState createEmptyView(SimpleEmptyView emptyView) {
            EmptyViewState emptyViewState = new EmptyViewState();
            // getString needs the fragment to be attached. Only the message is set, and
            // updateEmptyView shows it only when the adapter is empty and the state's enabled flag
            // is true.
            emptyViewState.message = getString(R.string.empty_watched_list);
            return emptyViewState;
        }

        /**
         * Nothing is needed here: after this call the base class runs updateEmptyView, and on
         * update events it reloads the adapter itself.
         */
        @Override
        public void onDataChanged(SearchEngine<Presentation> engine, PresentationException error) {

        }

        @Override
        public void onStateChanged(SearchEngine<Presentation> engine, SearchEngine.EngineEvent event) {

        }
    }
}
