/*
 * Supplies a shared dialog frame with a content area and done and cancel buttons, into which each
 * subclass places its own view. onCreateView inflates the frame, records the root and the content
 * container, then calls the subclass's createContentView. Because rootView is already set by then,
 * subclasses may call setDoneListener and setCancelListener from inside createContentView; before
 * onCreateView runs, rootView is null and those setters cannot be used.
 */
package com.talmedex.lekcher.app.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import com.talmedex.android.lekcher.app.R;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {
    private FrameLayout contentContainer;
    /**
     * Package-private so dialogs in this package can reach it; null until onCreateView runs.
     */
    View rootView;

    protected abstract View createContentView(@NonNull LayoutInflater inflater);

    /**
     * Replaces whatever the container already held; the view fills the width and wraps its height.
     */
    protected void setContent(View customView) {
        if (customView == null) {
            throw new RuntimeException("Custom view cannot be null");
        }
        FrameLayout.LayoutParams params = new FrameLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        contentContainer.removeAllViews();
        contentContainer.addView(customView, params);
    }

    /**
     * Returns this so the done and cancel setters can be chained.
     */
    public BaseDialogFragment setCancelListener(View.OnClickListener listener) {
        rootView.findViewById(R.id.cancel_button).setOnClickListener(listener);
        return this;
    }

    public BaseDialogFragment setDoneListener(View.OnClickListener listener) {
        rootView.findViewById(R.id.done_button).setOnClickListener(listener);
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LekDialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_dialog_layout, container, false);
        contentContainer = rootView.findViewById(R.id.dialog_content_area);

        View customView = createContentView(inflater);

        // A null result leaves the content area empty instead of reaching the exception in
        // setContent.
        if (customView != null) {
            setContent(customView);
        }

        return rootView;
    }
}
