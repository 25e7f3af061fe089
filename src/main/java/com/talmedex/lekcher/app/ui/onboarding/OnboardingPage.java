package com.talmedex.lekcher.app.ui.onboarding;

import android.graphics.Color;

import androidx.annotation.DrawableRes;

import java.io.Serializable;

/**
 * Holds the text and image for one slide; its list index matches the ViewFlipper child index.
 * The fragment onboarding also gives each page a background colour and a logo.
 */
public class OnboardingPage implements Serializable {
    public int imageResId;
    public String description;
    public String title;
    public int backgroundColor = Color.WHITE;
    public int logoResId;

    /**
     * Pages made with this constructor keep a white background and a logoResId of 0.
     */
    public OnboardingPage(String title, String description, int imageResId) {
        this.imageResId = imageResId;
        this.description = description;
        this.title = title;
    }

    public OnboardingPage(String title, String description, int backgroundColor,
            @DrawableRes int imageResId, @DrawableRes int logoResId) {
        // The shared fields are set by the three-argument constructor first, then the background
        // and logo defaults are replaced.
        this(title, description, imageResId);
        this.backgroundColor = backgroundColor;
        this.logoResId = logoResId;
    }
}
