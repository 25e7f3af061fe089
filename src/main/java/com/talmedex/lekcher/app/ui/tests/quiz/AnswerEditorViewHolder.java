/*
 * Holds the views of one answer-editor row, found once by id, and caps the text field at 1000
 * characters with an InputFilter. The adapter reads and writes the field through getText and
 * setText. It keeps the row's current TextWatcher in watcher, so the watcher can be detached when
 * the row is bound to another option.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;

public class AnswerEditorViewHolder extends RecyclerView.ViewHolder {
    final EditText text;
    final ImageButton formatButton;

    final RadioButton radio;
    final ImageView reorderHandle;

    final TextView charCounter;
    final Button removeButton;

    /** The text watcher of the option this row is bound to. */
    TextWatcher watcher;

    AnswerEditorViewHolder(View itemView) {
        super(itemView);
        this.text = itemView.findViewById(R.id.stylable_body_text);
        this.formatButton = itemView.findViewById(R.id.text_format_button);
        // The filter also trims text passed to setText, so a stored option longer than 1000
        // characters shows cut to 1000. The same 1000 appears as the maximum in the adapter's
        // counter label.
        this.text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        this.radio = itemView.findViewById(R.id.option_radio);
        this.reorderHandle = itemView.findViewById(R.id.quiz_answer_editor_reorder);
        this.charCounter = itemView.findViewById(R.id.char_counter_text);
        this.removeButton = itemView.findViewById(R.id.quiz_answer_editor_remove_button);
    }


    /**
     * Returns the field's live Editable, which keeps changing as the user types.
     */
    public Editable getText() {
        return this.text.getText();
    }

    public void setText(CharSequence charSequence) {
        this.text.setText(charSequence);
    }
}
