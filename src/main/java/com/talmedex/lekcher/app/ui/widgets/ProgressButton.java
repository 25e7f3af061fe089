/*
 * Round button with a center image and a circular progress ring drawn over it. The constructors
 * build both views, then read attributes that set the image and the ring's tint. Progress calls
 * are forwarded to the ProgressView. In show-hide mode, a repeating task fades the button to 20%
 * alpha once three seconds have passed since the mode was turned on. Turning the mode off cancels
 * that task and fades the button back in.
 */
package com.talmedex.lekcher.app.ui.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.libs.ui.utils.UiUtils;

public class ProgressButton extends FrameLayout {
	
	private ImageView centerImage;
	private ProgressView progressView;
	
	private boolean autoHide;
	private long shownAt;
	private Drawable drawable;

	/**
	 * First runs 3 s after show-hide mode starts, then every second while autoHide stays true;
	 * after 3000 ms have passed since shownAt, every run starts another dim.
	 */
	private Runnable autoHideTask = new Runnable() {
		@Override
		public void run() {
			if ( autoHide && shownAt > 0 &&  System.currentTimeMillis() - shownAt > 3000L ){
				dim();
			}
			if ( autoHide ) {
				postDelayed(autoHideTask, 1000);
			}

		}
	};

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Views are built before attributes are read, so readAttributes sets the drawable it reads
		// on centerImage; buildViews sees it as null.
		buildViews();
		readAttributes( context, attrs );
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		buildViews();
		readAttributes(context, attrs);
	}

	public void readAttributes( Context context, AttributeSet attrs ){
		TypedArray typedArray = context.obtainStyledAttributes
				(attrs, R.styleable.ProgressButton);
		
		  // Index 0 of the ProgressButton styleable gives the center drawable, and index 1 gives
		  // an optional color list whose default color becomes the image's color filter.
		  drawable = typedArray.getDrawable(0);
		  centerImage.setImageDrawable(drawable);
		  
		  ColorStateList csl = typedArray.getColorStateList(1);
		  if ( csl != null ){
			  centerImage.setColorFilter(csl.getDefaultColor());
		  }

		  TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.tint });

			// Without an android:tint attribute, both ring colors fall back to 0xFFFFFF00; the
			// progress and empty colors always get the same value here.
			setTint(a.getColor(0, 0xFFFFFF00));

			a.recycle();
	}
	
	public void dim(){
		dimView(ProgressButton.this);
	}
	
	public void dimView(View v){
		post(new Runnable() {
			@Override
			public void run() {
				// Animates from the current alpha to 0.2 with ObjectAnimator's default duration;
				// posting runs this on the view's message queue, so dim can be called from any
				// thread.
				ObjectAnimator anim = ObjectAnimator.ofFloat(v,  "alpha", 0.2f);

				anim.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				
				anim.start();
			}
		});
		
	}
	
	public void buildViews(){


		// The integer density from UiUtils.getDensity gives a ring 34 times it and an image 24
		// times it across.
		int size = 34 * UiUtils.getDensity(getContext());
		int centerImgSize = 24 * UiUtils.getDensity(getContext());
		
		centerImage = new ImageView(getContext());
		if ( drawable != null ) {
			centerImage.setImageDrawable(drawable);
		}
		centerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LayoutParams imageParams = new LayoutParams(centerImgSize, centerImgSize);
		imageParams.gravity = Gravity.CENTER;
		centerImage.setId(getId());

		addView(centerImage, imageParams);

		progressView = new ProgressView(getContext());
		LayoutParams progressParams = new LayoutParams(size, size);
		progressParams.gravity = Gravity.CENTER;
		progressView.setLayoutParams(progressParams);

		// The ring is added after the image, so it is drawn on top of it.
		addView(progressView, progressParams);


	}
	
	public ProgressView getProgress(){
		return progressView;
	}

	public void show(){
		showView(ProgressButton.this);
	}
	
	public void showView(View v){
		post(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", 1.0f);

				anim.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

				anim.start();

			}

		});

	}

	public void resetProgress(){
		progressView.stopIndeterminate();
	}

	public void setAnimationDrawable( AnimationDrawable ad ){
		// The animation runs as the image's background and the foreground image is cleared so it
		// does not cover the frames; passing null removes the background but keeps the current
		// image.
		centerImage.setBackgroundDrawable(ad);
		if ( ad != null ) {
			centerImage.setImageDrawable(null);
			ad.start();
		}
	}
	
	public void setCenterClickListener( View.OnClickListener l ){
		centerImage.setOnClickListener(l);
		// The listener goes on both the image and the button so taps on the ring area outside the
		// smaller image also reach it.
		this.setOnClickListener(l);
	}
	
	public void setDrawEmptyCircle( boolean draw ){
		progressView.setDrawEmptyCircle(draw);
	}
	
	public void setImageBitmap( Bitmap image ) {
		centerImage.setImageBitmap(image);
	}
	
	public void setImageResource( int resid ){
		centerImage.setImageResource(resid);
	}

	public void setProgress( int num ){
		resetProgress();
		progressView.setProgress(num);
	}

	public void setShowHideMode( boolean on ){
		autoHide = on;
		if ( on ){
			shownAt = System.currentTimeMillis();
			postDelayed( autoHideTask, 3000L );
		}
		else {
			// Removes the pending dim check and fades the button back to full alpha.
			removeCallbacks( autoHideTask );
			show();
		}
	}
	
	public void setTint( int color ) {
		progressView.setProgressColor(color);
		progressView.setProgressEmptyColor(color);
	}
	
	public void setTotal( float total ) {
		progressView.setTotal(total);
	}

}
