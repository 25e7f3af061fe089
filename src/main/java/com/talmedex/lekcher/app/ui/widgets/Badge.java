/*
 * Shows a circular badge whose background ring is tinted with a caller-given color and whose inner
 * image can show one of the preview pattern icons, tinted to match. The constructors inflate the
 * badge layout into this view and keep its image view, and setColors later applies a color and a
 * pattern to both.
 */
package com.talmedex.lekcher.app.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.ui.ColorUtils;
import com.talmedex.lekcher.app.ui.preview.PreviewIcons;
import com.talmedex.libs.ui.utils.UiUtils;

public class Badge extends FrameLayout {

	private View rootView;
	private ImageView imageView;

	public Badge(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public Badge(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context,attrs);
	}

	private void inflateLayout(Context context){

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without an inflater the method returns early, and neither rootView nor imageView is set.
		if( null == inflater )
			return;

		// Inflating with this view as root attaches the layout's children to the badge and returns
		// the badge itself, so rootView refers to this view and the params and background set on
		// it apply to the badge.
		rootView = inflater.inflate(R.layout.badge_layout, this);


		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		rootView.setLayoutParams(params);
		imageView = rootView.findViewById(R.id.image_view);
	}

	private void init(@NonNull Context context,
					  @Nullable AttributeSet attrs) {

		inflateLayout(context);

		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ColorBadge);

		if (styledAttributes != null) {

			styledAttributes.getInt(4, -1);

			styledAttributes.recycle();
		}

	}


	private void applyColors(String color, int patternIndex){
		Drawable background = getContext().getResources().getDrawable(R.drawable.circle_no_fill_white_bg);
		if (background!=null){

			// SRC_IN keeps the drawable's shape and alpha but replaces its color; Color.parseColor
			// throws IllegalArgumentException for a string it cannot parse.
			background.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
			rootView.setBackground(background);
		}


		// A negative patternIndex leaves the current pattern image as it is and updates only the
		// background.
		if (patternIndex >= 0 ){
			// patternIndex must be below the length of PreviewIcons.thumbDrawableIds, or this throws.
			Drawable patternDrawable = getResources().getDrawable(PreviewIcons.thumbDrawableIds[patternIndex]);
			patternDrawable.setColorFilter(ColorUtils.tintColorFor(color), PorterDuff.Mode.SRC_IN);
			imageView.setImageDrawable(patternDrawable);
		}
	}

	public void setColors(String color, int patternIndex){
		// The update goes through UiUtils.runOnUiThread instead of touching the views from the
		// caller directly.
		UiUtils.runOnUiThread(()->applyColors(color, patternIndex));
	}
}
