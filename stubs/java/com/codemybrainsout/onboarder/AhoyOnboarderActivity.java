/*
 * Builds one vertical screen in onCreate (icon, title, description, page dots, one button) and
 * redraws it for the current card in showPage, so the views must exist before setOnboardPages or
 * any setter runs. Indicator, font and finish-button setters store their value and redraw. Pages
 * move only forward through the button, with no swiping or going back.
 */
package com.codemybrainsout.onboarder;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement, under the names the app calls, for the onboarder library's activity (the served
 * library is built on the old com.android.support libraries, which don't load beside androidx):
 * it shows the cards one at a time with page dots and a Next button; on the last card the finish
 * button calls onFinishButtonPressed(). Colours are colour resources.
 */
public abstract class AhoyOnboarderActivity extends AppCompatActivity {

    private final List<AhoyOnboarderCard> pages = new ArrayList<>();
    private int current;
    private int activeIndicatorColor = android.R.color.black;
    private int inactiveIndicatorColor = android.R.color.darker_gray;
    private Typeface font;
    private CharSequence finishTitle = "Finish";
    private Drawable finishBackground;
    private Drawable defaultButtonBackground;

    private LinearLayout root;
    private ImageView iconView;
    private TextView titleView, descriptionView;
    private LinearLayout indicators;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        iconView = new ImageView(this);
        root.addView(iconView);
        titleView = new TextView(this);
        titleView.setTextSize(24);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView);
        descriptionView = new TextView(this);
        descriptionView.setTextSize(16);
        descriptionView.setGravity(Gravity.CENTER);
        root.addView(descriptionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        indicators = new LinearLayout(this);
        root.addView(indicators);
        nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> {
            if (current < pages.size() - 1) {
                showPage(current + 1);
            } else {
                onFinishButtonPressed();
            }
        });
        root.addView(nextButton);
        setContentView(root);
    }

    public abstract void onFinishButtonPressed();

    public void setOnboardPages(List<AhoyOnboarderCard> cards) {
        pages.clear();
        pages.addAll(cards);
        showPage(0);
    }

    private int color(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    private void showPage(int index) {
        if (pages.isEmpty()) {
            return;
        }
        current = index;
        AhoyOnboarderCard card = pages.get(index);
        iconView.setImageResource(card.imageResourceId);
        LinearLayout.LayoutParams lp = card.iconWidth > 0
                ? new LinearLayout.LayoutParams(card.iconWidth, card.iconHeight)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(card.marginLeft, card.marginTop, card.marginRight, card.marginBottom);
        iconView.setLayoutParams(lp);
        titleView.setText(card.title);
        descriptionView.setText(card.description);
        // A colour left at 0 counts as unset and falls back to black for the title or dark grey
        // for the description; any other value is taken as a colour resource id.
        titleView.setTextColor(card.titleColor != 0 ? color(card.titleColor) : Color.BLACK);
        descriptionView.setTextColor(card.descriptionColor != 0 ? color(card.descriptionColor) : Color.DKGRAY);
        titleView.setTypeface(font);
        descriptionView.setTypeface(font);
        indicators.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            TextView dot = new TextView(this);
            dot.setText("\u25CF ");
            dot.setTextColor(color(i == index ? activeIndicatorColor : inactiveIndicatorColor));
            indicators.addView(dot);
        }
        boolean last = index == pages.size() - 1;
        nextButton.setText(last ? finishTitle : "Next");
        nextButton.setBackground(last && finishBackground != null ? finishBackground : defaultBackground());
    }

    private Drawable defaultBackground() {
        if (defaultButtonBackground == null) {
            defaultButtonBackground = nextButton.getBackground();
        }
        return defaultButtonBackground;
    }

    public void setColorBackground(int colorRes) {
        root.setBackgroundColor(color(colorRes));
    }

    public void setInactiveIndicatorColor(int colorRes) {
        inactiveIndicatorColor = colorRes;
        showPage(current);
    }

    public void setActiveIndicatorColor(int colorRes) {
        activeIndicatorColor = colorRes;
        showPage(current);
    }

    public void setFinishButtonDrawableStyle(Drawable drawable) {
        finishBackground = drawable;
        showPage(current);
    }

    public void setFinishButtonTitle(CharSequence title) {
        finishTitle = title;
        showPage(current);
    }

    public void setFont(Typeface typeface) {
        font = typeface;
        showPage(current);
    }
}
