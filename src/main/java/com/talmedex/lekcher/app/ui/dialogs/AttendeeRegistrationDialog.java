/*
 * Collects an attendee's identity for a remote presentation, either as a single nickname or as a
 * name plus a validated email, and passes the result to a RegistrationListener. The presentation
 * arrives serialized in the arguments bundle set by newInstance and is read back in onCreate,
 * which runs before createContentView. createContentView then makes one of two screens visible and
 * wires the base frame's done and cancel buttons to the matching handlers. onStart prefills the
 * fields from AppPreferences; the done handlers validate input, save it back to preferences and
 * call buildAttendee to produce the object given to onRegistered.
 */
package com.talmedex.lekcher.app.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.RemotePresentation;
import com.talmedex.lekcher.app.preferences.AppPreferences;

public class AttendeeRegistrationDialog extends BaseDialogFragment {
    /**
     * Set from the arguments in onCreate; null when no arguments were given, and then no screen is
     * shown and buildAttendee returns null.
     */
    private RemotePresentation presentation;
    private EditText nicknameEditText;
    private EditText nameEditText;
    private EditText emailEditText;
    private RegistrationListener listener;

    public AttendeeRegistrationDialog() {
    }

    /**
     * Returns null when presentation is null, when the needed text is blank, or when the Attendee
     * constructor throws, since that exception is only printed. Anonymous mode passes the nickname
     * as both of the first two constructor arguments with code 11; full mode passes name and email
     * with code 10. The untrimmed text is passed on, and trimming is used only for the blank
     * checks.
     */
    private Attendee buildAttendee() {
        String trimmedText;
        Attendee attendee = null;

        if (presentation != null) {
            // This branch keys on allowsAnonymousAttendance() while createContentView picks the visible screen
            // by displayData.isAnonymousAttendance(); the two must agree or the wrong fields are read.
            if (presentation.allowsAnonymousAttendance()) {
                trimmedText = nicknameEditText.getText().toString();
                if (!trimmedText.trim().equals("")) {
                    try {
                        attendee = new Attendee(trimmedText, trimmedText, (byte) 11);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                trimmedText = nameEditText.getText().toString();
                if (!trimmedText.trim().equals("")) {
                    String email = emailEditText.getText().toString();
                    if (!email.trim().equals("")) {
                        try {
                            attendee = new Attendee(trimmedText, email, (byte) 10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return attendee;
    }

    /**
     * Null or empty input returns false before the pattern runs; otherwise the whole string must
     * match Patterns.EMAIL_ADDRESS, so surrounding spaces make it fail.
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Blank input such as three spaces shows an error and keeps the dialog open; otherwise the raw
     * text is saved as the attendee name before the listener is called, so the next onStart
     * prefills it. The dialog does not dismiss itself here.
     */
    private void onNicknameDone(View v) {
        String trimmedText = nicknameEditText.getText().toString();

        if (trimmedText.trim().equals("")) {
            nicknameEditText.setError(getString(R.string.attendee_name_missing));
        } else {
            AppPreferences.setAttendeeName(trimmedText);
            clearFocus();
            if (listener != null) {
                listener.onRegistered(buildAttendee());
            }
        }
    }

    private void onNicknameCancel(View v) {
        clearFocus();
        if (listener != null) {
            listener.onCanceled();
        }
    }

    private void onFullDone(View v) {
        String trimmedText = nameEditText.getText().toString();

        if (trimmedText.trim().equals("")) {
            nameEditText.setError(getString(R.string.attendee_name_missing));
        } else {
            // From here trimmedText holds the email; the name is read again from its field when it
            // is saved.
            trimmedText = emailEditText.getText().toString();
            if (trimmedText.trim().equals("")) {
                emailEditText.setError(getString(R.string.attendee_email_missing));
            } else if (!isValidEmail(trimmedText)) {
                emailEditText.setError(getString(R.string.attendee_email_invalid));
            } else {
                AppPreferences.setAttendeeName(nameEditText.getText().toString());
                AppPreferences.setAttendeeEmail(trimmedText);
                clearFocus();
                if (listener != null) {
                    listener.onRegistered(buildAttendee());
                }
            }
        }
    }

    private void onFullCancel(View v) {
        clearFocus();
        if (listener != null) {
            listener.onCanceled();
        }
    }

    /**
     * Stores the presentation in the arguments bundle so onCreate can restore it when the fragment
     * is re-created.
     */
    public static AttendeeRegistrationDialog newInstance(final RemotePresentation presentation) {
        AttendeeRegistrationDialog dialog = new AttendeeRegistrationDialog();
        Bundle args = new Bundle();
        args.putSerializable("remote_presentation", presentation);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Clears all three fields whichever screen is visible, since the hidden screen's fields are
     * still in the layout.
     */
    private void clearFocus() {
        emailEditText.clearFocus();
        nameEditText.clearFocus();
        nicknameEditText.clearFocus();
    }

    @Override
    protected View createContentView(@NonNull LayoutInflater inflater) {
        // Inflated with no parent because BaseDialogFragment.setContent adds it to its own
        // container with its own layout params.
        View view = inflater.inflate(R.layout.attendee_registration_dialog_layout, null, false);
        View fullRegView = view.findViewById(R.id.complete_registration_screen_view);
        View nicknameRegView = view.findViewById(R.id.nickname_registration_screen_view);

        nicknameEditText = view.findViewById(R.id.attendee_nickname_text);
        nameEditText = view.findViewById(R.id.attendee_name_text);
        emailEditText = view.findViewById(R.id.attendee_email_text);

        // With no presentation neither screen is made visible here and the done and cancel buttons
        // get no listeners.
        if (presentation != null) {
            if (presentation.displayData.isAnonymousAttendance()) {
                nicknameRegView.setVisibility(View.VISIBLE);
                setDoneListener(this::onNicknameDone).setCancelListener(this::onNicknameCancel);
            } else {
                fullRegView.setVisibility(View.VISIBLE);
                setDoneListener(this::onFullDone).setCancelListener(this::onFullCancel);
            }
        }

        return view;
    }

    /**
     * A host activity that implements RegistrationListener is used automatically; otherwise
     * setListener supplies it, and without either the done handlers still save preferences but
     * report nothing.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof RegistrationListener) {
            this.listener = (RegistrationListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LekDialog);
        Bundle args = getArguments();
        if (args != null) {
            presentation = (RemotePresentation) args.getSerializable("remote_presentation");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        clearFocus();
    }

    /**
     * Runs on every start, so returning to the dialog overwrites unsaved edits with the stored
     * values. The one stored name fills both the nickname and the full-name fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        String attendeeName = AppPreferences.getAttendeeName();
        String email = AppPreferences.getAttendeeEmail();
        if (attendeeName != null) {
            nameEditText.setText(attendeeName);
            nicknameEditText.setText(attendeeName);
        }
        if (email != null) {
            emailEditText.setText(email);
        }
    }

    public void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * onRegistered can receive null when buildAttendee produces no attendee.
     */
    public interface RegistrationListener {
        void onRegistered(Attendee attendee);
        void onCanceled();
    }
}
