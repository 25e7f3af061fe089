/*
 * Asks for a presentation name inside the shared dialog frame and reports it to a NameListener,
 * taken from the host activity in onAttach or given through setListener. onStart prefills the
 * field from the "name" argument. Done rejects blank input with an error and otherwise passes the
 * text on, and cancel only reports the cancel; neither handler dismisses the dialog, which is left
 * to the listener or the user.
 */
package com.talmedex.lekcher.app.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talmedex.android.lekcher.app.R;

public class PresentationNameDialog extends BaseDialogFragment {
    private EditText nameEditText;
    private NameListener listener;

    /**
     * Trimming is used only for the blank check: the listener receives the untrimmed field text,
     * so "  Intro " arrives with its spaces.
     */
    private void onDoneClick(View v) {
        String trimmedText = nameEditText.getText().toString().trim();

        if (trimmedText.equals("")) {
            nameEditText.setError(getString(R.string.attendee_name_missing));
        } else {
            clearNameFocus();
            if (listener != null) {
                listener.onNameEntered(nameEditText.getText().toString());
            }
        }
    }

    private void onCancelClick(View v) {
        clearNameFocus();
        if (listener != null) {
            listener.onCanceled();
        }
    }

    private void clearNameFocus() {
        nameEditText.clearFocus();
    }

    @Override
    protected View createContentView(@NonNull LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.presentation_name_dialog_layout, null, false);
        nameEditText = view.findViewById(R.id.presentation_name_text);
        // Allowed here because the base class sets its root view before calling createContentView.
        setDoneListener(this::onDoneClick).setCancelListener(this::onCancelClick);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the activity does not implement NameListener, the listener must come from
        // setListener or clicks report nothing.
        if (context instanceof NameListener) {
            this.listener = (NameListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LekDialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        clearNameFocus();
    }

    /**
     * Dereferences getArguments() without a null check, so the dialog needs an arguments bundle,
     * even one without a "name" entry. It runs on every start, so returning to the dialog replaces
     * unsaved edits with the argument value.
     */
    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        String attendeeName = args.getString("name");
        if (attendeeName != null) {
            nameEditText.setText(attendeeName);
        }
    }

    public void setListener(NameListener listener) {
        this.listener = listener;
    }

    public interface NameListener {
        void onNameEntered(String name);
        void onCanceled();
    }
}
