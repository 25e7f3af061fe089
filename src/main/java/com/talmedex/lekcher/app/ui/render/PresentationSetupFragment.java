/*
 * Presents the setup form a presenter fills in before starting a presentation, and reports the
 * outcome to the host activity through SetupListener. onCreateView reads the presentation id from
 * the arguments and cancels at once if it is absent or zero. It then wires the switches to
 * AppPreferences so their last state persists, and loads the stored presentation asynchronously so
 * the badge and icon chooser can work. The chooser reports back through onIconChosen, which saves
 * the style and redraws the badge. Confirming checks the title, loads the local profile and hands
 * the title, owner, switch states and optional place to the listener on the UI thread.
 */
package com.talmedex.lekcher.app.ui.render;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.database.UserData;
import com.talmedex.lekcher.api.nearby.AuthenticationManager;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationCallback;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.UserInfo;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.ui.ActivityLauncher;
import com.talmedex.lekcher.app.ui.widgets.Badge;
import com.talmedex.libs.ui.utils.UiUtils;
import com.google.android.material.textfield.TextInputEditText;

public class PresentationSetupFragment extends Fragment implements IconChooserDialog.ChooserListener {

    private TextInputEditText titleInput;
    private Badge iconBadge;
    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateView, so the
     * callbacks below use it without a null check.
     */
    private SetupListener listener;
    /**
     * Stays null until loadOwnPresentation delivers a result, and stays null if loading fails;
     * showIconChooser and onIconChosen do nothing while it is null.
     */
    @Nullable
    private Presentation presentationInfo;
    private TextInputEditText placeInput;

    /**
     * Closes the icon chooser after a pick by popping the child back stack. The count check skips
     * the pop when nothing was pushed, as in the replay from the load callback.
     */
    private void popChildFragment() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0)
            childFragmentManager.popBackStack();
    }

    private void onCancelClick(View view) {
        listener.onSetupCancelled();
    }

    private void onIconChooserClick(View view) {
        showIconChooser();
    }

    /**
     * Callbacks the host activity must implement; onAttach throws if the attaching context does
     * not.
     */
    public interface SetupListener {
        void onSetupConfirmed(String presentationName, UserInfo owner, boolean clearOldState, boolean enableRegistration, boolean testMode, String place);

        void onSetupShown();

        void onSetupCancelled();
    }

    private void submitSetup(final String presentationTitle, final UserInfo owner,
                             Switch clearOldState, Switch enableRegistration, Switch testMode, String exhibitionPlace) {
        listener.onSetupConfirmed(presentationTitle, owner,
                clearOldState.isChecked(), enableRegistration.isChecked(), testMode.isChecked(), exhibitionPlace);
    }

    private void onSetupFailed() {
        listener.onSetupCancelled();
    }

    private void confirmSetup(View button,
                              Switch clearOldState,
                              Switch enableRegistration,
                              Switch testMode,
                              View view) {

        // Returns early when the inputs have not been bound by onCreateView.
        if (titleInput == null)
            return;

        // An empty title shows an inline error and moves focus to the field instead of going on;
        // the button is still enabled at this point, so the user can retry.
        if (titleInput.getText().toString().isEmpty()) {
            titleInput.setError(getString(R.string.missing_title_warning_message));
            titleInput.requestFocus();
            return;
        }

        // An empty place is passed on as null rather than as an empty string.
        String exhibitionPlace = placeInput.getText().toString().isEmpty() ? null :
                placeInput.getText().toString();

        final String presentationTitle = titleInput.getText().toString();

        // Disabled before the profile load so a second tap cannot submit twice; nothing in this
        // class enables it again, including on the failure path.
        button.setEnabled(false);

        AuthenticationManager manager = AuthenticationManager.getCurrent();
        try {
            // Any exception from loadProfile or the UserInfo constructor lands in the catch below
            // and is reported as a cancellation, not a confirmation.
            UserData localInfo = manager.loadProfile();
            final UserInfo self = new UserInfo(localInfo);
            // The switch states are stored again here, on top of the change listeners set in
            // onCreateView, so the saved choice matches what is submitted.
            AppPreferences.setLastSelectionCleanPreviousSwitch(clearOldState.isChecked());
            AppPreferences.setLastSelectionRegisterSwitch(enableRegistration.isChecked());
            // Both the success and failure paths reach the listener through UiUtils.runOnUiThread.
            UiUtils.runOnUiThread(() -> submitSetup(presentationTitle, self,
                    clearOldState, enableRegistration, testMode, exhibitionPlace));
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.runOnUiThread(() -> onSetupFailed());
        }

    }

    /**
     * Prefills the title from the "presentation_name" argument; a missing key sets null text.
     */
    private void fillPresentationName() {
        Bundle args = getArguments();
        if (args != null) {
            String presentationName = args.getString("presentation_name", null);
            titleInput.setText(presentationName);
        }
    }

    /**
     * Opens the chooser with the current badge and color so it starts from the saved look; the
     * request code 102 is passed through to ActivityLauncher.
     */
    private void showIconChooser() {
        if (presentationInfo == null)
            return;
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        ActivityLauncher.showIconChooser(activity,
                getChildFragmentManager(),
                102,
                presentationInfo.getBadge(), presentationInfo.getColorHex());
    }

    /**
     * Also called from the load callback with the stored values, so the badge shows the saved
     * look; each call starts an async presentation update. color is the chooser's pick, or the
     * stored color in the loaded-data path.
     */
    @Override
    public void onIconChosen(int color, int badge, String colorHex) {
        if (presentationInfo == null)
            return;

        // The in-memory presentation is updated first, so the save below writes the new badge and
        // color.
        presentationInfo.setBadge(badge);
        presentationInfo.setColor(color);

        // The save is started with null as its second argument, and the badge is redrawn right
        // away without waiting for it to finish.
        PresentationManager.getInstance().saveStyleAsync(presentationInfo, null);
        iconBadge.setColors(colorHex, badge);

        popChildFragment();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is not a SetupListener fails here at attach time rather than at its first
        // callback.
        if (!(context instanceof SetupListener))
            throw new RuntimeException("Calling activity must be instance of SetupListener");

        listener = ((SetupListener) context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reported before the argument checks, so the listener can get onSetupShown followed
        // directly by onSetupCancelled.
        listener.onSetupShown();

        Bundle args = getArguments();
        if (args == null) {
            listener.onSetupCancelled();
            return null;
        }

        long presentationId = args.getLong("presentation_id", 0);

        // getLong returns the default 0 when the key is missing, so a missing id and an explicit 0
        // are both handled as a cancel, and the fragment gets no view.
        if (presentationId == 0) {
            listener.onSetupCancelled();
            return null;
        }

        View selfView = inflater.inflate(R.layout.fragment_setup, null);

        TextView title = selfView.findViewById(R.id.dialog_title);
        title.setTypeface(UiUtils.titleTypeface);
        title.setText(R.string.setup_presentation_title);

        selfView.findViewById(R.id.cancel_setup_button)
                .setOnClickListener((v) -> onCancelClick(v));
        iconBadge = selfView.findViewById(R.id.icon_chooser_button);

        selfView.findViewById(R.id.menu_show_thumbs_button)
                .setOnClickListener((v) -> onIconChooserClick(v));

        Switch testModeSwitch = selfView.findViewById(R.id.switch_test_mode);
        Switch cleanPreviousSwitch = selfView.findViewById(R.id.clear_slides_drawings_switch);
        // Clear defaults to on and register defaults to off when no preference has been stored
        // yet.
        cleanPreviousSwitch.setChecked(AppPreferences.isLastSelectionCleanPreviousSwitch(true));
        cleanPreviousSwitch.setOnCheckedChangeListener(((buttonView, isChecked) ->
                AppPreferences.setLastSelectionCleanPreviousSwitch(isChecked)
        ));
        Switch registerUsersSwitch = selfView.findViewById(R.id.register_users_switch);
        registerUsersSwitch.setOnCheckedChangeListener(((buttonView, isChecked) ->
                AppPreferences.setLastSelectionRegisterSwitch(isChecked)
        ));
        // The change listener is attached before setChecked, so restoring a stored true fires it
        // once and writes the same value back.
        registerUsersSwitch.setChecked(AppPreferences.isLastSelectionRegisterSwitch(false));

        titleInput = selfView.findViewById(R.id.presentation_setup_title);
        placeInput = selfView.findViewById(R.id.presentation_setup_place);

        // On success the callback stores the presentation and replays its style. onError is empty,
        // so a failed load leaves presentationInfo null and the icon chooser inert.
        PresentationManager.getInstance().loadOwnPresentation(presentationId, new PresentationCallback() {
            @Override
            public void onLoaded(Presentation presentation) {
                presentationInfo = presentation;
                onIconChosen(presentation.getColor(), presentation.getBadge(), presentation.getColorHex());
            }

            @Override
            public void onError(PresentationException x) {
            }
        });

        // Runs right after the async load is started, not after it finishes, so the title appears
        // without waiting.
        fillPresentationName();

        View confirmButton = selfView.findViewById(R.id.confirm_setup_button);
        // Only wired when the layout provides the button; the switches are handed to confirmSetup
        // directly, because they are locals here and not fields.
        if (confirmButton != null)
            confirmButton.setOnClickListener((view) -> {
                confirmSetup(confirmButton, cleanPreviousSwitch, registerUsersSwitch, testModeSwitch, view);
            });

        return selfView;
    }

}
