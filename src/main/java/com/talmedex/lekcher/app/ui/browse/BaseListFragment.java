package com.talmedex.lekcher.app.ui.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.InstrumentLog;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.Session;
import com.talmedex.lekcher.api.nearby.TimeSource;
import com.talmedex.lekcher.app.SearchEngine;
import com.talmedex.lekcher.app.ui.ActivityLauncher;
import com.talmedex.lekcher.app.ui.BaseFragment;
import com.talmedex.lekcher.app.ui.browse.items.BrowseItem;
import com.talmedex.lekcher.app.ui.browse.items.SimpleEmptyView;
import com.talmedex.lekcher.app.ui.browse.items.SimpleEmptyView.EmptyViewState;
import com.talmedex.lekcher.app.ui.render.ListItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Base class for the browse list fragments.
 */
public abstract class BaseListFragment<T extends TimeSource> extends BaseFragment {
    /**
     * Tag for the search trace log.
     */
    private static final String TAG = BaseListFragment.class.getSimpleName();

    // The listType of search we want from engine
    PresentationManager.ListCategory listType;

    // The adapter that backs our recyclerview
    ItemAdapter<T> adapter;

    // The recyclerview (widget that implements the list of results)
    RecyclerView recyclerView;

    /**
     * Tracks the separator's current visibility, not data loading, so repeated scroll events cause
     * no extra view updates.
     */
    private boolean loading;

    // The callbacks that do the work specific to the list type. They are
    // set when the view is created.
    private ListCallbacks<T> callbacks;
    private Dialog errorDialog;



    private SimpleEmptyView emptyView;
    private View separatorView;

    /** Listener to respond to the user interaction with the item views. */
    private ItemListener adapterListener = new ItemListener() {
        @Override
        public void onItemClick(int pos, BrowseItem viewHolder) {
            BaseListFragment.this.onItemClick(pos, viewHolder);
        }

        @Override
        public void onItemAction(BrowseItem viewHolder, int pos, ListItem item) {
            BaseListFragment.this.onItemAction(viewHolder, pos);
        }
    };

    /**
     * Created but never added to the list; the scroll listener that does the work is attached in
     * onCreateView.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            onListScrolled();
        }
    };

    private void onItemAction(BrowseItem item, int pos) {
        if (getActivity() == null) {
            return;
        }
        Presentation presentation = null;

        // Rows may wrap either a Presentation or a Session; any other type opens nothing.
        if(item.getPresentation() instanceof Presentation) {
           presentation = (Presentation) item.getPresentation();
        }else if(item.getPresentation() instanceof Session) {
            final Session session = (Session) item.getPresentation();
            presentation = session.getPresentation();
        }
        if(presentation!=null) {
            // The position passed in becomes the slide to open in the viewer.
            ActivityLauncher.startViewerAtSlide(getActivity(),
                    presentation.getPresentationId(), presentation.getOrigin(), presentation.getName(),
                    pos);
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.refresh();
        }
    };

    /** Listener for the user interaction with the items in the list. */
    public interface ItemListener {
        void onItemClick(int pos, BrowseItem viewHolder);

        void onItemAction(BrowseItem viewHolder, int pos, ListItem item);
    }


    /**
     * Returns true when Play services are missing; it shows one error dialog, closing any earlier
     * one first.
     */
    private boolean showPlayServicesError() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int code = availability.isGooglePlayServicesAvailable(getContext());
        if (code != ConnectionResult.SUCCESS) {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            // The request code 0 is passed unchanged to the activity's result handling.
            errorDialog = availability.getErrorDialog(getActivity(), code, 0);
            errorDialog.show();
            return true;
        } else {
            return false;
        }
    }

    /** Called by the scroll listener when the list moves. So we can update UI elements. */
    public void onListScrolled() {
    }



    private void setSeparatorVisible(boolean visible) {
        Log.d("ListFragment", "Shod shoe"+visible);
        // Skips the update when nothing changed; this relies on the flag and the view starting out
        // matching.
        if (loading == visible) {
            return;
        }
        if (separatorView != null) {
            separatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        loading = visible;
    }

    /** Makes the UI initiate a search. In fact, this method just fires a callback
     *  that will make the backend search start. */
    void search() {
        Log.d(TAG, "search called");
        if (showPlayServicesError()) {
            return;
        }
        // Stops any running search for this list before starting a new one, so two searches never
        // run together.
        unregisterSearch();

        // clear list before search
        adapter.clear();

        // the search interface will handle the search start
        getSearchInterface().reloadSection(listType);
    }

    void unregisterSearch() {
        getSearchInterface().hideSection(listType);
    }

    protected void updateEmptyView() {
        EmptyViewState emptyViewState = callbacks.createEmptyView(emptyView);
        // The empty view shows only when there are no items and the callbacks leave it enabled.
        if(adapter.getItemCount() <= 0 && emptyViewState.enabled) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setEmptyViewValues(emptyViewState);
        }else{
            emptyView.setVisibility(View.GONE);
        }
    }

    @LayoutRes
    abstract int getLayoutId();

    /**
     * Returns the search interface (the activity).
     *
     * @return The search interface.
     */
    PresentationSource<T> getSearchInterface() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof PresentationSource)) {
            throw new RuntimeException("Activity is null or does not implement SearchInterface");
        }
        return (PresentationSource<T>) activity;
    }




    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        if (activity != null) {
            // The separator belongs to the activity's toolbar, so it is found through the
            // activity, not this fragment's view.
            separatorView = activity.findViewById(R.id.toolbar_separator);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        adapter.notifyDataSetChanged();
    }

    /** Initialization for the search fragment */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Must be set before the adapter is built, because the adapter picks row layouts from it.
        listType = getListType();
        // inflate the appropriate layout for this view
        View root = inflater.inflate(getLayoutId(), container, false);

        recyclerView = root.findViewById(R.id.recycler_view);

        emptyView = root.findViewById(R.id.recycler_empty_view);
        // Initialize the RecyclerView
        adapter = new ItemAdapter<>(listType, adapterListener);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Created after the adapter, and before onStart and onResume, which both use the
        // callbacks.
        callbacks = createCallbacks();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {}
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The separator hides only while the first row is fully visible, which is the
                // list's top.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    Log.d("List", "First item completely visible");
                    setSeparatorVisible(false);
                } else {
                    setSeparatorVisible(true);
                }
            }
        });


        return root;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
    }

    /** Update the UI at the start of the fragment */
    @Override
    public void onResume() {
        super.onResume();
        callbacks.onResume();
    }

    abstract PresentationManager.ListCategory getListType();

    /** Starts a search. */
    @Override
    public void onStart() {
        super.onStart();
        boolean shouldSearch = true;

        // The live list searches only when Play services are available and the launching intent
        // sets search-on-start.
        if (listType== PresentationManager.ListCategory.live && getActivity() != null) {
            // The live list does not search when Play services are unavailable
            if (showPlayServicesError()) {
                return;
            }
            Intent intent = getActivity().getIntent();
            // We want to see if this intent was explicitly calling us to perform search
            // (i.e. if it has the extra "search-on-start" set to true).
            if (intent == null || !intent.getBooleanExtra("search-on-start", false)) {
                shouldSearch = false;
            }
        }

        // Start the search
        if (shouldSearch) {
            this.search();
        }
    }



    abstract ListCallbacks<T> createCallbacks();

    /**
     * Dispatches the search results to the callbacks.
     *
     * @param engine the search engine that got the results.
     * @param e      the PresentationException if not null, an error.
     */
    public void onLoadResult(SearchEngine<T> engine, PresentationException e) {
        callbacks.onDataChanged(engine, e);
        updateEmptyView();
    }

    /**
     * Dispatches the search state changes to the callbacks.
     *
     * @param engine the search engine that was loading.
     * @param state  the state that the engine just changed to.
     */
    public void onStateChanged(SearchEngine<T> engine, SearchEngine.EngineEvent state) {
        // A stack trace is built only while instrument logging is enabled.
        StackTraceElement caller = InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null;
        InstrumentLog.logCall(caller);
        callbacks.onStateChanged(engine, state);
        if (state == SearchEngine.EngineEvent.started) {

        } else if (state == SearchEngine.EngineEvent.finished) {

            onFinished();
        } else if (state == SearchEngine.EngineEvent.update) {
            // Each update replaces the whole list with the source's current results for this list
            // type.
            adapter.setItems(getSearchInterface().getSectionItems(listType));
        }
    }

    /** Called when the search finishes. */
    void onFinished() {
        updateEmptyView();
    }

    /**
     * Callbacks for the list interface.
     */
    public abstract class ListCallbacks<T extends TimeSource> {
        /** Called when the data changed */
        public abstract void onDataChanged(SearchEngine<T> engine, PresentationException e);

        /** Called when the state changed */
        public abstract void onStateChanged(SearchEngine<T> engine, SearchEngine.EngineEvent state);

        /** Called when the search fragment is resumed (in onResume() fragment methos).*/
        public abstract void onResume();

        /**
         * Called when the view needs creating for the EmptyView
         **/
        public abstract EmptyViewState createEmptyView(SimpleEmptyView emptyView);
    }

    public abstract void onItemClick(int pos, BrowseItem item);

    @Nullable
    public RecyclerView.ViewHolder getFirstVisibleViewHolder() {
        // Throws ClassCastException if the layout manager is ever something other than a
        // LinearLayoutManager.
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (llm != null) {
            int pos = llm.findFirstVisibleItemPosition();
            if (pos != RecyclerView.NO_POSITION) {
                View view = llm.findViewByPosition(pos);
                if (view != null) {
                    RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(view);
                    return holder;
                }
            }
        }
        return null;
    }

}
