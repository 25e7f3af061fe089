/*
 * Full-screen dimmed overlay with a centered column holding an animated loading view with a
 * message, which cycles through a fixed set of icons, plus an optional cancel button. Each
 * constructor builds the same layout. show and dismiss start and stop the animation. When a parent
 * group was passed to the constructor, show and dismiss also add the overlay to that group and
 * remove it. An overlay created from XML is never added or removed by these methods.
 */
package com.talmedex.lekcher.app.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.ui.AnimatedLoadingView;
import com.talmedex.lekcher.app.ui.browse.TouchableCoverScreen;
import com.talmedex.libs.ui.utils.UiUtils;
import com.google.android.material.button.MaterialButton;

public class PresentationGeneratorProgress extends TouchableCoverScreen {
    private AnimatedLoadingView loadingView;

    /**
     * Icon drawables handed to the loading view's icon animation on each show.
     */
    private int[] iconResIds = new int[]{
            R.drawable.pres_icon_75,
            R.drawable.pres_icon_141,
            R.drawable.pres_icon_148,
            R.drawable.pres_icon_52,
            R.drawable.pres_icon_28
    };

    private MaterialButton cancelButton;
    private ViewGroup parentGroup;

    public PresentationGeneratorProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public PresentationGeneratorProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildLayout();
    }

    public PresentationGeneratorProgress(@NonNull Context context, ViewGroup parentGroup) {
        super(context);
        this.parentGroup = parentGroup;
        buildLayout();
    }


    private void attachTo(ViewGroup parentGroup){
        // Adding a view that already has a parent throws IllegalStateException, so a repeated show
        // returns here instead.
        if (getParent() != null)
            return; //already added

        parentGroup.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void buildLayout() {
        this.setBackgroundColor(getContext().getResources().getColor(R.color.fragment_viewer_dimmed_bg_color));
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The content column is 200 dp wide, as tall as its children, and centered in the overlay.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(UiUtils.dpToPx(getContext(), 200),  LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(linearLayout, layoutParams);

        loadingView = new AnimatedLoadingView(getContext());
        loadingView.setPadding(20,20,20,20);
        int iconSize = UiUtils.dpToPx(getContext(), 120);
        LinearLayout.LayoutParams loadingViewParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        loadingViewParams.gravity = Gravity.CENTER;


        linearLayout.addView(loadingView, loadingViewParams );

        cancelButton = new MaterialButton(getContext());
        cancelButton.setText("Cancel");
        cancelButton.setCornerRadius(70);
        // The button stays hidden until setActionListener gives it a click handler.
        cancelButton.setVisibility(GONE);
        LinearLayout.LayoutParams buttonParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        buttonParams.gravity = Gravity.CENTER;

        linearLayout.addView(cancelButton, buttonParams );
    }

    public void show(String text){
        if ( parentGroup != null ){
            attachTo(parentGroup);
        }
        // Because show hides the cancel button again, setActionListener has to be called after
        // show for the button to appear.
        cancelButton.setVisibility(GONE);
        loadingView.setLoadingModeWithMessage(text);
        loadingView.startIconAnimation(iconResIds);
    }

    public void dismiss(){
        loadingView.stopAnimation();
        if ( parentGroup != null ){
            // After removal the overlay has no parent, so a later show adds it back through
            // attachTo.
            parentGroup.removeView(this);
        }
    }

    public void setActionListener(View.OnClickListener onClickListener){
        cancelButton.setOnClickListener(onClickListener);
        cancelButton.setVisibility(VISIBLE);
    }

    public void setText(String text){
        loadingView.setText(text);
    }

}
