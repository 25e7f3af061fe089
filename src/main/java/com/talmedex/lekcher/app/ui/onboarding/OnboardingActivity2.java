/*
 * Hand-built onboarding screen with no onboarding library. onCreate finds the views, wires the
 * buttons and sets the flipper animations, then loadPages adds three pages. Each page goes into
 * the pages list and gets an ImageView appended to the ViewFlipper, so list indexes and flipper
 * child indexes stay matched. Next and previous both go through movePage, which bounds-checks
 * currentPage, switches the image, toggles the next and previous buttons, and fades the start
 * button in only on the last page. Skip at any time, or start on the last page, records the
 * onboarding-shown flag and closes.
 */
package com.talmedex.lekcher.app.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.libs.ui.utils.UiUtils;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class OnboardingActivity2 extends Activity {

    /**
     * These are assigned in onCreate, and addPage and showPage use them, so they must be set
     * before loadPages runs.
     */
    private ViewFlipper viewFlipper;
    private TextView titleText, detailText;
    private MaterialButton nextButton, previousButton, startButton;

    /**
     * Index shared by pages and the flipper's children; it starts at 0 to match the showPage(0)
     * call in loadPages.
     */
    private int currentPage = 0;
    private ArrayList<OnboardingPage> pages = new ArrayList<>();

    /**
     * The list and the flipper are appended in the same order, which keeps index i of pages
     * aligned with flipper child i.
     */
    private void addPage(OnboardingPage page) {
        pages.add(page);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(page.imageResId);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setTag("imageView");
        viewFlipper.addView(imageView);
    }

    private void finishOnboarding() {
        AppPreferences.markOnboardingShown(true);
        finish();
    }

    private void loadPages() {
        addPage(new OnboardingPage(
                getString(R.string.onboarding_present_title),
                getString(R.string.onboarding_present_desc),
                R.drawable.empty_state_no_p2p_present_1000x1000));

        addPage(new OnboardingPage(
                getString(R.string.onboarding_create_title),
                getString(R.string.onboarding_create_desc),
                R.drawable.empty_state_no_presentations));

        addPage(new OnboardingPage(
                getString(R.string.onboarding_quiz_title),
                getString(R.string.onboarding_quiz_desc),
                R.drawable.empty_state_no_quiz));

        // Shows the first page's text without touching currentPage, which is already 0; button
        // states stay as onCreate left them.
        showPage(0);
    }


    private void showPage(int pageIdx) {
        // Throws IndexOutOfBoundsException for an index outside the list; movePage and loadPages
        // only pass indexes within it.
        OnboardingPage page = pages.get(pageIdx);
        detailText.setText(page.description);
        titleText.setText(page.title);
        viewFlipper.setDisplayedChild(pageIdx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding2_activity);

        viewFlipper = findViewById(R.id.view_flipper);
        titleText = findViewById(R.id.title_text);
        detailText = findViewById(R.id.detail_text);
        nextButton =  findViewById(R.id.button_next);
        previousButton = findViewById(R.id.button_previous);
        // Starts hidden because the flow opens on the first page, where there is nothing to go
        // back to.
        previousButton.setVisibility(View.GONE);
        findViewById(R.id.button_skip).setOnClickListener(this::onSkip);
        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(this::onStart);
        // Alpha 0 makes the button invisible but still clickable, which is why onStart checks the
        // page before acting.
        startButton.setAlpha(0);
        nextButton.setOnClickListener(this::onNext);
        previousButton.setOnClickListener(this::onPrevious);

        // Set up animations for ViewFlipper
        viewFlipper.setAnimateFirstView(false);
        // The same slide-in and slide-out pair plays whichever direction the user moves.
        Animation slideInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        viewFlipper.setInAnimation(slideInAnimation);
        Animation slideOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        viewFlipper.setOutAnimation(slideOutAnimation);

        // Runs last because addPage and showPage need the views found above.
        loadPages();
    }

    private void onSkip(View b) {
        finishOnboarding();
    }

    /**
     * With three pages, only a tap while currentPage is 2 finishes; taps on the invisible button
     * elsewhere do nothing.
     */
    private void onStart(View b) {
        // The transparent button is only in use on the last page.
        if (currentPage != pages.size() - 1) return;
        finishOnboarding();
    }

    private void onNext(View b) {
        nextPage();
    }

    private void onPrevious(View b) {
        previousPage();
    }

    private void nextPage() {
        movePage(1);
    }

    private void previousPage() {
        movePage(-1);
    }

    private void movePage(int direction) {
        android.util.Log.d("OnboardingActivity2", "Image size: " + getResources().getDimension(R.dimen.onboard_image_width));
        // Moving back from index 0, or forward from the last index, returns without changes. For
        // example, with three pages at index 2, +1 is ignored.
        if (pages.isEmpty()) return;
        if (direction < 0 && currentPage == 0) return;
        if (direction > 0 && currentPage == pages.size() - 1) return;

        // Callers pass only 1 or -1, and the edge checks above rely on that single step.
        currentPage += direction;
        viewFlipper.setDisplayedChild(currentPage);

        // The previous button is shown on every page except the first.
        if (currentPage == 0) {
            UiUtils.hide(previousButton);
        } else {
            UiUtils.show(previousButton);
        }

        // On the last page the next button is removed and the start button fades to full opacity.
        // Stepping back from it fades the start button out again and restores next.
        boolean end = currentPage == pages.size() - 1;
        if (end) {
            UiUtils.hide(nextButton);
            startButton.animate().alpha(1f);
        } else {
            UiUtils.show(nextButton);
            startButton.animate().alpha(0f);
        }

        // Refreshes the title and description for the new index.
        showPage(currentPage);
    }
}
