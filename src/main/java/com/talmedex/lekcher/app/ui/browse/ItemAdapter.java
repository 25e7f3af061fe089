/*
 * Keeps the list rows for one list category and builds and binds their view holders. The owning
 * fragment calls setItems with each new result set, which replaces the contents and sorts them
 * newest first, or calls clear before a new search. The adapter starts in a loading state, and
 * each bound row is disabled until the first setItems call. The list category, fixed at
 * construction, decides which view holder class is created for every row.
 */
package com.talmedex.lekcher.app.ui.browse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.TimeSource;
import com.talmedex.lekcher.app.ui.browse.items.BrowseItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This adapter provides the backend behavior to the recyclerview used to show results.
 */
class ItemAdapter<T extends TimeSource> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list, always kept sorted newest first by setItems; positions passed to the other
     * methods index into it.
     */
    private List<T> items = new ArrayList<>();
    private PresentationManager.ListCategory listType;
    private BaseListFragment.ItemListener listener;
    /**
     * Starts as RecyclerView.NO_POSITION.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * True until the first result set arrives; onBindViewHolder passes its inverse to each row's
     * setEnabled.
     */
    private boolean loading = true;

    /**
     * Creates a new adapter and sets the item selection listener.
     * @param listener the listener.
     */
    @SuppressWarnings("unchecked")
    ItemAdapter(PresentationManager.ListCategory listType, BaseListFragment.ItemListener listener) {
        this.listType = listType;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position itself, so it belongs to a row slot rather than to an item and
        // changes when a sort moves an item.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type; the holder kind is chosen per adapter from listType,
        // not per row.
        return 0;
    }

    private boolean isOutOfRange(int position) {
        // With an empty list, size() - 1 is -1, so every position, including 0, counts as out of
        // range.
        return position < 0 || position > items.size() - 1;
    }

    void setItems(Collection<T> items) {
        loading = false; // First set of items have been received
        this.items.clear();
        this.items.addAll(items);

        // Newest first
        Collections.sort(this.items, (p1, p2) -> Long.compare(p2.now(), p1.now()));

        notifyDataSetChanged();
    }

    void refresh() {
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The cast requires each holder made by onCreateViewHolder to implement BrowseItem, or it
        // throws ClassCastException.
        BrowseItem item = (BrowseItem) viewHolder;
        item.setEnabled(!loading);
        // getItem can return null for an out-of-range position, and that null is passed on to
        // bind.
        item.bind(getItem(position), position);

    }

    public void clear() {
        items.clear();
        refresh();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {
        // live rows use PresentationViewHolder, local rows use LocalItemViewHolder, and any other
        // category, such as watched, falls through to WatchedItemViewHolder.
        if (listType== PresentationManager.ListCategory.live) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.live_list_item, parent, false /* attachToRoot */);
            return new PresentationViewHolder(view, listener);
        }else if (listType== PresentationManager.ListCategory.local) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(LocalItemViewHolder.layoutRes,
                        parent, false /* attachToRoot */);
            return new LocalItemViewHolder(view, listener);
        }else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(WatchedItemViewHolder.layoutRes,
                            parent, false /* attachToRoot */);

            return new WatchedItemViewHolder(view, listener);
        }
    }

    /**
     * Walks the list counting up to the position and returns null when the position is out of
     * range.
     */
    T getItem(int position) {
        if (isOutOfRange(position)) {
            return null;
        } else {
            int cont = 0;
            for (T item : items) {
                if (cont == position) {
                    return item;
                }
                cont++;
            }
            return null;
        }
    }

    void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // After the default handling, tells the holder it is attached through
        // BrowseItem.onAttached, using the same BrowseItem cast rule as binding.
        super.onViewAttachedToWindow(holder);
        ((BrowseItem) holder).onAttached();
    }
}
