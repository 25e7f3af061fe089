/*
 * Builds the panel of text and image that HintCase shows beside the highlighted target: a vertical
 * LinearLayout holding a title, an image and a description in that order, each added only when it
 * has been set. The panel is placed in HintCase's container with frame layout parameters built
 * from the stored gravity and margins. The nested Builder writes the private fields directly and
 * turns string resources into text when each setter is called, so build returns the same object it
 * has been filling.
 */
package com.talmedex.lekcher.app.ui.hint;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanfuentes.hintcase.HintCase;
import com.joanfuentes.hintcaseassets.hintcontentholders.HintContentHolder;
import com.talmedex.android.lekcher.app.R;

public class HintContent extends HintContentHolder {
    private int titleStyle;
    private int descriptionStyle;
    private CharSequence title;
    private CharSequence description;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private int gravity;
    /**
     * -1 means no image resource; Builder sets it because the int default 0 is not treated as
     * unset here.
     */
    private int imageResId;
    private ImageView imageView;

    private boolean hasImage() {
        return imageView != null || imageResId != -1;
    }

    private ImageView createImageView(Context context, ImageView imageView, int imageResId) {
        // Weight 1 lets the image take the spare height in the vertical panel; the 20 and 50
        // margins are raw pixels, not dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(0, 20, 0, 50);
        if (imageView == null) {
            imageView = new ImageView(context);
        }
        if (imageResId != -1) {
            imageView.setImageResource(imageResId);
        }
        // CENTER_INSIDE with adjusted bounds scales a large drawable down to fit while keeping its
        // aspect ratio, and never scales a small one up.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(params);
        return imageView;
    }

    private View createDescriptionView(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView view = new TextView(context);
        view.setTextAppearance(context, R.style.hint_description_style);
        view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setText(description);
        return view;
    }

    private View createTitleView(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 20);
        TextView view = new TextView(context);
        view.setTextAppearance(context, R.style.hint_title_style);
        view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setText(title);
        return view;
    }

    @Override
    public View getView(Context context, HintCase hintCase, ViewGroup container) {
        // Gravity defaults to CENTER from Builder; HintSequence sets all four margins to 48dp.
        FrameLayout.LayoutParams params = getParentLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity,
                marginLeft,
                marginTop,
                marginRight,
                marginBottom
        );
        LinearLayout hintView = new LinearLayout(context);
        hintView.setLayoutParams(params);
        hintView.setGravity(Gravity.CENTER);
        hintView.setOrientation(LinearLayout.VERTICAL);
        // Skipping null parts means a panel with only a title holds just one TextView.
        if (title != null) {
            hintView.addView(createTitleView(context));
        }
        if (hasImage()) {
            hintView.addView(createImageView(context, imageView, imageResId));
        }
        if (description != null) {
            hintView.addView(createDescriptionView(context));
        }
        return hintView;
    }

    public static class Builder {
        private Context context;
        private HintContent hint;

        /**
         * Seeds the fields whose zero default would mean something else: -1 for no image and
         * centred gravity.
         */
        public Builder(Context context) {
            this.context = context;
            hint = new HintContent();
            hint.imageResId = -1;
            hint.gravity = Gravity.CENTER;
        }
        /**
         * Returns the instance being filled, not a copy; setters called afterwards still change
         * it.
         */
        public HintContent build() {
            return hint;
        }
        public HintContent.Builder setDescriptionStyle(int descriptionStyle) {
            hint.descriptionStyle = descriptionStyle;
            return this;
        }
        /**
         * The text is looked up immediately with this context, so an id that does not exist throws
         * here rather than when the panel is drawn.
         */
        public HintContent.Builder setDescriptionRes(int descriptionRes) {
            hint.description = context.getString(descriptionRes);
            return this;
        }
        public HintContent.Builder setTitleRes(int titleRes) {
            hint.title = context.getString(titleRes);
            return this;
        }
        public HintContent.Builder setTitle(CharSequence text) {
            hint.title = text;
            return this;
        }
        public HintContent.Builder setImageRes(int imageResId) {
            hint.imageResId = imageResId;
            return this;
        }
        public HintContent.Builder setMargins(int left, int top, int right, int bottom) {
            hint.marginLeft = left;
            hint.marginTop = top;
            hint.marginRight = right;
            hint.marginBottom = bottom;
            return this;
        }
        public HintContent.Builder setTitleStyle(int titleStyle) {
            hint.titleStyle = titleStyle;
            return this;
        }
    }
}
