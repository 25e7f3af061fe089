/*
 * Configures ItemTouchHelper for the answer editor: rows drag vertically and swipe horizontally.
 * Each move or swipe is reported to an ItemSwipeListener as adapter positions. Long-press drag is
 * off, so a drag starts only when code calls startDrag, and a row fades as it is swiped.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class AnswerTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Receives adapter positions; the listener must change its own data and notify its adapter to
     * match.
     */
    public interface ItemSwipeListener {
        void onItemSwiped(int pos);

        void onItemMoved(int fromPosition, int toPosition);
    }

    private ItemSwipeListener listener;

    public AnswerTouchCallback(ItemSwipeListener listener) {
        this.listener = listener;
    }


    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Off, so drags start only through startDrag, which the editor's reorder handle calls.
        return false;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha falls linearly with swipe distance: on a list 1000 pixels wide, a dX of -250
            // gives 0.75, and a full-width swipe gives 0.
            final float alpha = 1.0f - Math.abs(dX) / (float) recyclerView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells the helper the move took place. A long drag arrives as single
        // steps, for example 0 to 1 and then 1 to 2.
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        listener.onItemSwiped(viewHolder.getAdapterPosition());

    }
}
