/*
 * Shows a slide's questions as a list the user can reorder by dragging a handle or shorten by
 * swiping. setSlide fills the list, and pressing a row's handle starts a drag on the
 * ItemTouchHelper given through setTouchHelper. The move and swipe listener callbacks change the
 * list and notify the RecyclerView. getQuestions returns the current order.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.Slide;

import java.util.ArrayList;
import java.util.Collections;

public class QuestionReorderAdapter extends RecyclerView.Adapter<QuestionReorderAdapter.ReorderViewHolder> implements AnswerTouchCallback.ItemSwipeListener {
	private ArrayList<Question> questions;
	private ItemTouchHelper touchHelper;

	public QuestionReorderAdapter() {
		super();
		questions = new ArrayList<>();
	}
	
	@Override
	public int getItemViewType(int position) {
		return 1;
	}
	
	@Override
	public void onBindViewHolder(@NonNull ReorderViewHolder nr, int position) {
		// The counter is 1-based, so position 0 shows "1".
		nr.bind(questions.get(position), position);
		nr.reorderHandle.setOnTouchListener(
				(view, me) -> onItemTouch(nr, view, me)
		);
	}

	@NonNull
	@Override
	public ReorderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.question_reorder_item_layout, parent, false);
		return new ReorderViewHolder(view);
	}
	
	@Override
	public int getItemCount() {
		return questions.size();
	}
	
	/**
	 * A null slide leaves the list empty, and the whole list is rebound either way.
	 */
	public void setSlide(Slide sl) {
		questions.clear();
		if (sl!=null)
			Collections.addAll(questions, sl.getQuestions());
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return questions.get(position).getId();
	}
	
	@Override
	public void onItemSwiped(int viewHolderPosition) {
		// The position is an adapter position, so the list and the RecyclerView stay aligned only
		// if each removal is followed by notifyItemRemoved.
		questions.remove(viewHolderPosition);
		notifyItemRemoved(viewHolderPosition);
	}

	@Override
	public void onItemMoved(int fromPosition, int toPosition) {
		// Removing then inserting shifts the items in between, so moving position 0 to 2 in
		// [A,B,C] gives [B,C,A].
		Question q = questions.remove(fromPosition);
		questions.add(toPosition, q);
		notifyItemMoved(fromPosition, toPosition);
	}

	public Question[] getQuestions() {
		// A new array in the order the user set.
		return questions.toArray(new Question[questions.size()]);
	}
	
	public void setTouchHelper(ItemTouchHelper touchHelper) {
		this.touchHelper = touchHelper;
	}

	/**
	 * A press on the handle starts the drag at once, so setTouchHelper must be called before any
	 * touch. Returning false leaves the event unconsumed.
	 */
	private boolean onItemTouch(ReorderViewHolder nr, View view, MotionEvent me) {
		switch (me.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: 
			touchHelper.startDrag(nr);
			break;
		}
		return false;
	}
	
	public class ReorderViewHolder extends RecyclerView.ViewHolder {
		TextView counterText;
		TextView bodyText;
		public View reorderHandle;

		public ReorderViewHolder(View itemView) {
			super(itemView);

			counterText = itemView.findViewById(R.id.question_counter_text);
			bodyText = itemView.findViewById(R.id.question_body_text);
			reorderHandle = itemView.findViewById(R.id.quiz_question_reorder);
		}

		public void bind(Question r, int number) {
			counterText.setText(String.valueOf(number+1));
			bodyText.setText(Slide.HtmlUtils.toSpanned(r.getText()));
		}
	}

}
