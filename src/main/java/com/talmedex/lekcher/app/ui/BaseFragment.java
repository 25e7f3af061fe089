package com.talmedex.lekcher.app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The app's fragments. A back press reaches onBackPressed first (through BaseActivity); by
 * default the fragment lets its activity go back as usual.
 */
public class BaseFragment extends Fragment {

    /**
     * An override that does not call this keeps the back press, because BaseActivity treats it as
     * handled.
     */
    public void onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setBackHandled(false);
        }
    }

    /** Returns to the screen before this one. */
    public void goBack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // popBackStack works asynchronously and does nothing when the back stack is empty.
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /** Done with this fragment: the keyboard it may have opened is closed. */
    public void closeFragment() {
        View view = getView();
        Context context = getContext();
        // A fragment with no view or no context has no keyboard to close.
        if (view != null && context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /** duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    public void showMessage(String message, int duration) {
        Context context = getContext();
        // A detached fragment has no context and shows no toast.
        if (context != null) {
            Toast.makeText(context, message, duration).show();
        }
    }
}
