/*
 * Backs an editable list of quiz options, where each row binds a text field, a correct-answer
 * radio, a drag handle, a character counter and a remove button to one QuizOption. Typing writes
 * straight into the bound QuizOption, and getAnswers hands out that same list, so callers read the
 * edited options from it. Reordering and swipe-deletion come from an ItemTouchHelper whose
 * callback reports back through onItemMoved and onItemSwiped. A radio click leaves only the
 * clicked option flagged correct.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.api.nearby.Slide.HtmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnswerEditorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AnswerTouchCallback.ItemSwipeListener {

    /**
     * Builds the counter label: 12 and 1000 give "12 of 1000", while an empty field gives an empty
     * label rather than "0 of 1000".
     */
    public static String formatCounter(int textLength, int maxLength) {
        if (textLength == 0) {
            return "";
        } else {
            return textLength + " of " + maxLength;
        }
    }

    private List<QuizOption> answers = new ArrayList<>();
    /**
     * Holds the radio of every row created, filled in onCreateViewHolder and used by
     * onRadioClicked to uncheck all but the clicked one.
     */
    private List<RadioButton> radios = new ArrayList<>();
    private View.OnFocusChangeListener focusListener;
    /**
     * Set by addAnswer; while true, binding a row whose option text is empty requests focus for
     * that row's field.
     */
    private boolean autoFocus = false;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Reports the format button click as a focus gain on the row's text field, so the listener
     * reacts as if that field had just been focused.
     */
    private void onFocusClicked(AnswerEditorViewHolder holder, View view) {
        focusListener.onFocusChange(holder.text, true);
    }

    /**
     * Acts only when the click left the radio checked. It unchecks every other known radio and
     * moves the correct flag to this row's option; the logging loop runs either way.
     */
    private void onRadioClicked(AnswerEditorViewHolder holder, QuizOption answer, View view) {
        if (holder.radio.isChecked()) {
            for (RadioButton button : radios) {
                if (holder.radio != button) {
                    button.setChecked(false);
                }
            }
            for (QuizOption option : answers) {
                option.setCorrect(false);
            }
            answer.setCorrect(true);
        }

        for (QuizOption option : answers) {
            Log.d("Adapter", option.getText() + ", checked: " + option.isCorrect());
        }
    }

    /**
     * Starts a drag as soon as the handle is pressed, because long-press dragging is off in
     * AnswerTouchCallback. It returns false so the touch is not consumed.
     */
    private boolean onTouch(RecyclerView.ViewHolder holder, View view, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            itemTouchHelper.startDrag(holder);
        }
        return false;
    }

    /**
     * Removes by option rather than by position, so the click stays right after rows have moved;
     * the whole list is redrawn because the position is not known here.
     */
    private void onRemoveClicked(QuizOption option, View view) {
        answers.remove(option);
        notifyDataSetChanged();
    }

    @Override
    public void onItemSwiped(int pos) {
        // pos is the swiped row's adapter position, which equals the list index because every row
        // is an option.
        answers.remove(pos);
        notifyItemRemoved(pos);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Remove-then-insert shifts the items in between: moving 0 to 2 in [A,B,C] gives [B,C,A].
        QuizOption source = answers.remove(fromPosition);
        answers.add(toPosition, source);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * focus is remembered for later binds, not applied to this row alone.
     */
    public void addAnswer(QuizOption answer, boolean focus) {
        this.autoFocus = focus;
        this.answers.add(answer);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so later removals, moves and edits show up in it.
     */
    public List<QuizOption> getAnswers() {
        return answers;
    }

    @Override
    public int getItemCount() {
        return answers == null ? 0 : answers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public void setFocusListener(View.OnFocusChangeListener listener) {
        this.focusListener = listener;
    }

    /**
     * Appends the question's options after any already present, without clearing first.
     */
    public void addQuestion(Question question) {
        Collections.addAll(answers, question.getOptions());
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        QuizOption answer = answers.get(position);


        AnswerEditorViewHolder holder = (AnswerEditorViewHolder) viewHolder;

        // Without a focus listener, the format button keeps whatever click listener it had before.
        if (focusListener != null) {
            holder.formatButton.setOnClickListener(view -> onFocusClicked(holder, view));
        }

        // The limit of 1000 matches the LengthFilter set on the field in AnswerEditorViewHolder.
        holder.charCounter.setText(formatCounter(answer.getText().length(), 1000));

        // Restored from the option on every bind, because the holder may have shown another option
        // before.
        holder.radio.setChecked(answer.isCorrect());
        holder.radio.setOnClickListener(view -> onRadioClicked(holder, answer, view));
        Log.d("Adapter", "onBindViewHolder: " + holder.getText());

        // The watcher of the option this row showed before goes first, so neither this setText nor
        // later typing writes into that option.
        if (holder.watcher != null) {
            holder.text.removeTextChangedListener(holder.watcher);
        }
        holder.setText(HtmlUtils.toSpanned(answers.get(position).getText()));

        // Passes the row's holder so that the drag moves this row.
        holder.reorderHandle.setOnTouchListener((view, motionEvent) -> onTouch(viewHolder, view, motionEvent));

        // One watcher per row, kept on the holder, writes into the option bound now.
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                holder.charCounter.setText(formatCounter(answer.getText().length(), 1000));
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Copies the field's current contents into the bound option after every change,
                // which is how edits reach getAnswers.
                answer.setText(holder.getText());
            }
        };
        holder.text.addTextChangedListener(holder.watcher);

        // Only an option with empty text takes focus, for example one just added by addAnswer with
        // empty text and focus true. An option whose text is null is skipped.
        if (autoFocus && answer.getText() != null && answer.getText().equals("")) {
            holder.text.requestFocus();
        }

        // Bound to the option object, which onRemoveClicked uses to find it in the list.
        holder.removeButton.setOnClickListener(view -> onRemoveClicked(answer, view));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View answerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.answer_editor_item_layout, parent, false);
        RadioButton radio = answerView.findViewById(R.id.option_radio);
        // Kept so that onRadioClicked's uncheck pass reaches this row.
        radios.add(radio);
        return new AnswerEditorViewHolder(answerView);
    }

    /**
     * Must be set before a reorder handle is touched, since onTouch calls startDrag on this
     * helper.
     */
    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

}
